/*
 * Receives each failure that ErrorAdapter decodes from an error trace message.
 */
package com.galdafen.aspectrace.error;

import com.galdafen.aspectrace.AspectListener;

public interface ErrorListener extends AspectListener
{
   public void processFailure(FailureMessage msg);
}
