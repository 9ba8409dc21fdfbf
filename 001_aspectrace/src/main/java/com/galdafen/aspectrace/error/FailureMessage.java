/*
 * Holds one decoded failure for error listeners; ErrorAdapter, in the same package, fills in its
 * fields.
 */
package com.galdafen.aspectrace.error;

import com.galdafen.aspectrace.AspectMessage;

public class FailureMessage extends AspectMessage
{
   String originAspect;
   String shortDesc;
   String fullDesc;
   Object data;

   StackTraceElement[] stack;

   FailureMessage(ErrorAdapter adapter)
   {
      super(adapter);
   }

   public String getOriginAspect()
   {
      return originAspect;
   }

   public String getShortDesc()
   {
      return shortDesc;
   }

   public String getFullDesc()
   {
      return fullDesc;
   }

   public Object getData()
   {
      return data;
   }

   /**
    * Returns a copy, so callers cannot change the stored frames. getStackElement reads the array
    * directly and throws for any index outside 0 to getStackSize minus one.
    */
   public StackTraceElement[] getStack()
   {
      return stack.clone();
   }

   public int getStackSize()
   {
      return stack.length;
   }

   public StackTraceElement getStackElement(int index)
   throws IndexOutOfBoundsException
   {
      return stack[index];
   }
}
