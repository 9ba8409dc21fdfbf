/*
 * Builds a failure trace node with optional short and full descriptions and an optional stack of
 * frames. It then sends the node through Tracer under the error aspect, for ErrorAdapter to
 * decode.
 */
package com.galdafen.aspectrace.error;

import com.galdafen.aspectrace.TraceMessage;
import com.galdafen.aspectrace.TraceNode;
import com.galdafen.aspectrace.Tracer;

public class ErrorTracer
{
   public static final String ASPECT =  "error";

   public static void traceFailure(String aspect, String shortDesc, 
      String fullDesc, Object data)
   {
      // For non-Throwable data the stack comes from a new Throwable made in the five-argument
      // method. Skipping 2 frames drops that method and this one, so the stack starts at the
      // caller.
      traceFailure(aspect, shortDesc, fullDesc, data, 
         data instanceof Throwable ? 0 : 2);
   }

   public static void traceFailure(String aspect, String shortDesc,
      String fullDesc, Object data, int skipFrames)
   {
      TraceNode n = new TraceNode("failure", "aspect", aspect);
      if (shortDesc != null)
         n.addChild(TraceNode.createNodeWithText("short-desc", shortDesc));
      if (fullDesc == null && (data != null))
         fullDesc = data.toString();
      if (fullDesc != null)
         n.addChild(TraceNode.createNodeWithText("description", fullDesc));

      // A negative skipFrames leaves out the stack node. Source and line attributes are written
      // only when the frame knows them.
      if (skipFrames >= 0)
      {
         Throwable t = data instanceof Throwable ? 
            (Throwable)data : new Throwable();

         StackTraceElement[] stackTrace = t.getStackTrace();
         TraceNode stackNode = new TraceNode("stack");
         for (int i = skipFrames; i < stackTrace.length; i++)
         {
            StackTraceElement elem = stackTrace[i];

            TraceNode s = new TraceNode("frame", "class", elem.getClassName(),
               "method", elem.getMethodName()); 
            if (elem.getFileName() != null)
               s.setAttr("source", elem.getFileName());
            if (elem.getLineNumber() >= 0)
               s.setAttr("line", Integer.toString(elem.getLineNumber()));
            stackNode.addChild(s);
         }
         n.addChild(stackNode);
      }

      TraceMessage msg = new TraceMessage(ASPECT, n);
      Tracer.traceMessage(msg);
   }
}
