/*
 * Decodes failure trace messages into FailureMessage objects and hands each one to every error
 * listener. Only a node named failure is accepted. Its element children short-desc, description
 * and stack fill in the description texts and the stack frames, and children with other names are
 * ignored. Any other message name raises IllegalArgumentException.
 */
package com.galdafen.aspectrace.error;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.TraceMessage;
import com.galdafen.aspectrace.TraceNode;

import java.util.List;

/**
 * Aspect adapter for exception aspect.
 *
 */
public class ErrorAdapter extends AspectAdapter
{
   public ErrorAdapter()
   {
   }

   /**
    * Returns <code>"error"</code> indicating that this is
    * exception aspect adapter.
    *
    * @return <code>"error"</code>.
    */
   public String getAspect()
   {
      return ErrorTracer.ASPECT;
   }

   /** 
    * Returns listener class serviced by this adapter.
    * Depending on actual necessities overriding methods
    * should return supported aspect listener implementations.
    * In general this should be subclass of
    * {@link AspectListener}. 
    *
    * @return <code>ErrorListener.class</code>
    */
   public Class<ErrorListener> getListenerClass()
   {
      return ErrorListener.class;
   }

   protected void processMessage(TraceMessage msg)
   throws IllegalArgumentException
   {
      super.processMessage(msg);

      String msgName = msg.getName();
      if (msgName.equals("failure"))
      {
         FailureMessage fMsg = new FailureMessage(this);

         fMsg.originAspect = msg.getAttr("aspect");

         for (TraceNode n: msg.getChildren())
         {
            if (!n.isNode())
               throw new IllegalArgumentException("Plain text child of " +
                  "failure node");

            String childName = n.getName();
            if (childName.equals("short-desc"))
            {
               // Only the first child's text is taken, so the node must have at least one child.
               fMsg.shortDesc = n.getChild(0).getText();
            }
            else if (childName.equals("description"))
            {
               fMsg.fullDesc = n.getChild(0).getText();
            }
            else if (childName.equals("stack"))
            {
               // Frames keep the order they were traced in, so index 0 is the innermost frame that
               // ErrorTracer wrote.
               int size = n.getChildren().size();
               fMsg.stack = new StackTraceElement[size];
               for (int i = 0; i < size; i++)
               {
                  TraceNode fn = n.getChildren().get(i);
                  if (!"frame".equals(fn.getName()))
                     throw new IllegalArgumentException("frame node expected");

                  int line;
                  try
                  {
                     // A line attribute that does not parse as an integer becomes -1.
                     // StackTraceElement treats a negative number as unavailable line information.
                     line = Integer.parseInt(fn.getAttr("line"));
                  }
                  catch (NumberFormatException e)
                  {
                     line = -1;
                  }

                  fMsg.stack[i] = new StackTraceElement(fn.getAttr("class"),
                     fn.getAttr("method"), fn.getAttr("source"), line);
               }
            }
         }

         // A failure without a stack child gets an empty array, so listeners can call getStack and
         // getStackSize without a null check.
         if (fMsg.stack == null)
            fMsg.stack = new StackTraceElement[0];

         for (ErrorListener lst: getListeners())
         {
            lst.processFailure(fMsg);
         }
      }
      else
         throw new IllegalArgumentException("Unsupported error node: " +
            msgName);
   }

   /**
    * Narrows the base listener list by an unchecked cast.
    */
   protected List<ErrorListener> getListeners()
   {
      return (List<ErrorListener>)super.getListeners();
   }
}
