package com.galdafen.aspectrace.coverage;

import com.galdafen.aspectrace.AspectListener;

/**
 * Coverage aspect listener.
 *
 */
public interface CoverageListener extends AspectListener
{
   /** 
    * Invoked when new coverage structure is registered.
    *
    * @param msg trace message.
    */
   public void processCoverageStructure(CoverageStructureMessage msg);

   /** 
    * Invoked when new coverage message arrives.
    *
    * @param msg trace message.
    */
   public void processCoverageMessage(CoverageMessage msg);
}
