/*
 * Carries one covered element decoded by CoverageAdapter: the target aspect, the structure name
 * and the element name chain, which getElementChain returns as a copy.
 */
package com.galdafen.aspectrace.coverage;

import com.galdafen.aspectrace.AspectMessage;

public class CoverageMessage extends AspectMessage
{
   String targetAspect;
   String structName;
   String[] elementChain;

   CoverageMessage(CoverageAdapter adapter)
   {
      super(adapter);
   }

   public String getTargetAspect()
   {
      return targetAspect;
   }

   public String getStructName()
   {
      return structName;
   }

   public String[] getElementChain()
   {
      return elementChain.clone();
   }
}
