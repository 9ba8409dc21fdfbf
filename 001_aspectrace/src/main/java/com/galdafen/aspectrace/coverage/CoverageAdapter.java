/*
 * Turns coverage trace messages into listener callbacks. A message carrying a lazy node holds the
 * structure object directly, so it is dispatched as that structure. Otherwise the node name
 * selects the decoding: a structure tree is rebuilt recursively into a CoverageStructure, a chain
 * of single-child element nodes becomes a CoverageMessage, and impossible elements are dropped.
 * Structures go to processCoverageStructure and elements go to processCoverageMessage, on each
 * listener returned by getListeners.
 */
package com.galdafen.aspectrace.coverage;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.LazyNode;
import com.galdafen.aspectrace.TraceMessage;
import com.galdafen.aspectrace.TraceNode;
import com.galdafen.coverage.CoverageElement;
import com.galdafen.coverage.CoverageStructure;

import java.util.ArrayList;
import java.util.List;

/**
 * Aspect adapter for coverage aspect.
 *
 */
public class CoverageAdapter extends AspectAdapter
{
   /**
    * Returns {@code "coverage"} indicating that this is
    * coverage aspect adapter.
    *
    * @return <code>"coverage"</code>.
    */
   public String getAspect()
   {
      return CoverageTracer.ASPECT;
   }

   /** 
    * Returns listener class serviced by this adapter.
    * Depending on actual necessities overriding methods
    * should return supported aspect listener implementations.
    * In general this should be subclass of
    * {@link AspectListener}. 
    *
    * @return <code>CoverageListener.class</code>
    */
   public Class<CoverageListener> getListenerClass()
   {
      return CoverageListener.class;
   }

   protected void processMessage(TraceMessage msg)
   throws IllegalArgumentException
   {
      super.processMessage(msg);

      // if this message is from the same process notify
      // listeners directly.
      LazyNode lazyNode = msg.getLazyNode();
      // A lazy node means the structure object was handed over within this process. It is cast to
      // the structure wrapper and dispatched as is, which skips node parsing; a lazy node of any
      // other type would fail the cast.
      if (lazyNode != null)
      {
         CoverageStructure structure = 
             ((CoverageTracer.CoverageStructureWrapper)lazyNode).cs;

         dispatchStructure(structure);
         return;
      }

      String msgName = msg.getName();
      if (msgName.equals("structure"))
      {
         // construct full data structure.
         CoverageStructure structure = new CoverageStructure(
            msg.getAttr("aspect"), msg.getAttr("name"), 
            buildSubElements(msg.getNode()));

         dispatchStructure(structure);
         
      }
      else if (msgName.equals("element"))
      {
         CoverageMessage cMsg = new CoverageMessage(this);

         cMsg.targetAspect = msg.getAttr("aspect");
         cMsg.structName = msg.getAttr("cs");
         List<String> elems = new ArrayList<String>();
         TraceNode n = msg.getNode();
         // Walks down the chain of nested element nodes, taking one name per level. For element a
         // with a single child b that has no children, elems becomes [a, b]. A node with two or
         // more children is rejected.
         while (n != null)
         {
            if (!"element".equals(n.getName()))
               throw new IllegalArgumentException("Unsupported coverage " +
                  "element subnode: " + n.getName());
            elems.add(n.getAttr("name"));
            switch (n.getChildren().size())
            {
            case 0:
               n = null;
               break;
            case 1:
               n = n.getChild(0);
               break;
            default:
               throw new IllegalArgumentException("Incorrect coverage " +
                  "element structure");
            }
         }
         cMsg.elementChain = elems.toArray(new String[elems.size()]);

         for (CoverageListener lst: getListeners())
            lst.processCoverageMessage(cMsg);
      }
      else if (msgName.equals("impossible"))
      {
         // impossible elements are accepted without notifying listeners
      }
      else
         throw new IllegalArgumentException("Unsupported coverage node: " +
            msgName);
   }

   /**
    * Wraps the structure in one message instance, which every listener receives in list order.
    */
   void dispatchStructure(CoverageStructure structure)
   {
      CoverageStructureMessage msg = new CoverageStructureMessage(this);
      msg.structure = structure;

      for (CoverageListener lst: getListeners())
         lst.processCoverageStructure(msg);
   }

   /**
    * Recursively converts each element child into a CoverageElement with its own converted
    * subtree. isLeaf is true only when the attribute parses as true, ignoring case.
    */
   private static List<CoverageElement> buildSubElements(TraceNode node)
   {
      List<CoverageElement> r = 
         new ArrayList<CoverageElement>(node.getChildren().size());
      
      for (TraceNode child: node.getChildren())
      {
         if (!"element".equals(child.getName()))
            throw new IllegalArgumentException("Unsupported coverage structure" +
               " subnode: " + child.getName());

         CoverageElement e = new CoverageElement(child.getAttr("name"),
             Boolean.parseBoolean(child.getAttr("isLeaf")),
             buildSubElements(child));
         r.add(e);
      }

      return r;
   }

   /**
    * Narrows the base listener list by an unchecked cast.
    */
   protected List<CoverageListener> getListeners()
   {
      return (List<CoverageListener>)super.getListeners();
   }
}
