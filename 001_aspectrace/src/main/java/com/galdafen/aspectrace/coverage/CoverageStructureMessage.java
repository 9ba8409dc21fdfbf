package com.galdafen.aspectrace.coverage;

import com.galdafen.aspectrace.AspectMessage;
import com.galdafen.coverage.CoverageStructure;

/**
 * Message about registering coverage structure.
 *
 */
public class CoverageStructureMessage extends AspectMessage
{
   /**
    * Set by the adapter before dispatch. getCS returns this same instance rather than a copy, so
    * all listeners share it.
    */
   CoverageStructure structure;

   CoverageStructureMessage(CoverageAdapter adapter)
   {
      super(adapter);
   }

   /**
    * Returns coverage structure description.
    * @return structure description.
    */
   public CoverageStructure getCS()
   {
      return structure;
   }
}
