package com.galdafen.aspectrace.coverage;

import com.galdafen.aspectrace.LazyNode;
import com.galdafen.aspectrace.TraceMessage;
import com.galdafen.aspectrace.TraceNode;
import com.galdafen.aspectrace.Tracer;
import com.galdafen.coverage.CoverageBase;
import com.galdafen.coverage.CoverageElement;
import com.galdafen.coverage.CoverageProcessor;
import com.galdafen.coverage.CoverageStructure;

/**
 * Tracer interface for coverage aspect.
 *
 */
public class CoverageTracer
{
   /** Coverage aspect name. */
   public static final String ASPECT =  "coverage";

   /** 
    * Traces coverage structure. Usually this structure are
    * no longer changed, so this call can register
    * constant coverage structure in its entirety for a
    * number of subsequent coverage element traces.
    * 
    * @param cs registered structure.
    */
   public static void traceCoverageStructure(CoverageStructure cs)
   {
      // The wrapper keeps the structure object itself. An adapter in the same process reads it
      // back directly, and toNode builds the node form from it.
      TraceMessage msg = new TraceMessage(ASPECT, 
         new CoverageStructureWrapper(cs));
      Tracer.traceMessage(msg);
   }

   /** 
    * Traces coverage structure built from the given class.
    *
    * @param clazz registered class.
    * @throws IllegalArgumentException if no coverage structure
    *    can be built from the class.
    */
   public static void traceCoverageStructure(Class<?> clazz) 
   throws IllegalArgumentException
   {
      CoverageStructure cs = CoverageProcessor.toStructure(clazz);
      traceCoverageStructure(cs);
   }

   /**
    * Traces coverage element. Coverage element is identified
    * by target aspect id, structure id and path name. Apply this
    * method if you want to issue trace message for coverage 
    * element created at runtime.
    *
    * @param targetAspect target aspect identifier.
    * @param structName name of coverage structure (usually corresponds
    *    to the coverage policy).
    * @param elementChain element name chain. This array should
    *    not be empty.
    */
   public static void traceCoverageElement(String targetAspect,
      String structName, String... elementChain)
   {
      // A null or empty chain becomes a single empty name, so elementChain[0] below always exists.
      if (elementChain == null || elementChain.length == 0)
         elementChain = new String[] {""};

      // The first name goes on the outer node together with aspect and cs, and each further name
      // becomes one nested child. For example, {"a","b","c"} gives a > b > c, the single-child
      // chain the adapter expects.
      TraceNode n = new TraceNode("element", "aspect", targetAspect,
         "cs", structName, "name", elementChain[0]);

      TraceNode curNode = n;
      for (int i = 1; i < elementChain.length; i++)
      {
         TraceNode newNode = new TraceNode("element", "name",
            elementChain[i]);
         curNode.addChild(newNode);
         curNode = newNode;
      }

      traceNode(n);
   }

   /**
    * Traces coverage element. 
    * 
    * @param ce coverage element.
    * @throws IllegalArgumentException when coverage element
    *    does not belong to any structure or when is root
    *    element.
    */
   public static void traceCoverageElement(CoverageElement ce)
   {
      CoverageStructure struct = ce.getStructure();
      // The root element has no place in a name path, so it is rejected just like an element
      // without a structure.
      if (struct == null || ce == struct.getRoot())
         throw new IllegalArgumentException("Unbound element");
      
      traceCoverageElement(struct.getTargetAspect(), struct.getName(), 
         ce.getNamePath());
   }

   /**
    * Traces coverage element defined by base.
    * 
    * @param cb coverage base instance.
    * @throws IllegalArgumentException when element doesn't belong
    *    to any structure and its name path is not supplied.
    */
   public static void traceCoverageElement(CoverageBase cb) 
   throws IllegalArgumentException
   {
      traceCoverageElement(cb.getTargetAspect(), cb.getStructName(), 
         cb.getCEPath());
   }

   /**
    * Traces coverage element defined by given enum constant.
    *
    * @param enumConst enumeration constant instance.
    * @throws NullPointerException if <code>enumConst</code> is null.
    * @throws IllegalArgumentException if coverage structure cannot be
    *    built for the declaring class of <code>enumConst</code>.
    */
   public static void traceCoverageElement(Enum<?> enumConst) 
   throws IllegalArgumentException
   {
      // Builds the structure from the declaring class of the constant, then looks up the element
      // named after the constant.
      traceCoverageElement(CoverageProcessor.findElement(
         CoverageProcessor.toStructure(enumConst.getDeclaringClass()),
         enumConst.name()));
   }

   /**
    * Announces impossible coverage element.
    *
    * @param targetAspect target aspect identifier.
    * @param structName name of coverage structure (usually corresponds
    *    to the coverage policy).
    * @param elementChain element name chain.
    */
   public static void traceElementImpossible(String targetAspect,
      String structName, String... elementChain)
   {
      // Unlike traceCoverageElement, this method does not replace a null or empty chain, so
      // elementChain[0] throws on such input.
      TraceNode n = new TraceNode("impossible", "aspect", targetAspect,
         "cs", structName, "name", elementChain[0]); 

      TraceNode curNode = n;
      for (int i = 1; i < elementChain.length; i++)
      {
         // The nested nodes are named "element"; only the outer node is named "impossible".
         TraceNode newNode = new TraceNode("element", "name", 
            elementChain[i]);
         curNode.addChild(newNode);
         curNode = newNode;
      }

      traceNode(n);
   }

   /**
    * Announces impossible coverage element.
    *
    * @param ce coverage element.
    * @throws IllegalArgumentException when coverage element
    *    does not belong to any structure or when is root
    *    element.
    */
   public static void traceElementImpossible(CoverageElement ce)
   {
      CoverageStructure struct = ce.getStructure();
      if (struct == null || ce == struct.getRoot())
         throw new IllegalArgumentException("Unbound element");

      traceElementImpossible(struct.getTargetAspect(), struct.getName(),
         ce.getNamePath());
   }

   /**
    * Announces impossible coverage element defined by base.
    * 
    * @param cb coverage base instance.
    */
   public static void traceElementImpossible(CoverageBase cb)
   {
      traceElementImpossible(cb.getTargetAspect(),
         cb.getStructName(), cb.getCEPath());
   }

   private static void traceNode(TraceNode n)
   {
      TraceMessage msg = new TraceMessage(ASPECT, n);
      Tracer.traceMessage(msg);
   }

   /** Wrapper implementation. */
   protected static class CoverageStructureWrapper implements LazyNode
   {
      CoverageStructure cs;
 
      CoverageStructureWrapper(CoverageStructure cs)
      {
         this.cs = cs;
      }

      /**
       * Produces the "structure" node that the adapter rebuilds with buildSubElements when the
       * message arrives as nodes.
       */
      public TraceNode toNode()
      {
         TraceNode n = new TraceNode("structure", "aspect", 
            cs.getTargetAspect(), "name", cs.getName());
         fillChildren(n, cs.getElements());
         return n;
      }
   }

   static void fillChildren(
      TraceNode n, CoverageElement[] elements)
   {
      // Depth-first: each element node is attached to its parent before its own children are
      // filled in.
      for (int i = 0; i < elements.length; i++)
      {
         CoverageElement[] children = elements[i].getChildren();
         TraceNode node = new TraceNode(
            "element", "name", elements[i].getName());

         // isLeaf is written only for a forced leaf that has children; all other nodes omit it,
         // and the adapter parses a missing attribute as false.
         if (elements[i].isForcedLeaf() && children.length != 0)
            node.setAttr("isLeaf", "true");
         n.addChild(node);

         fillChildren(node, children);
      }
   }
}
