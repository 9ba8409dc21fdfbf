/*
 * Callbacks that ImplAdapter invokes for each decoded method start and method end message.
 */
package com.galdafen.aspectrace.impl;

import com.galdafen.aspectrace.AspectListener;

public interface ImplListener extends AspectListener {
    void processMethodStart(MethodStartMessage msg);
    void processMethodEnd(MethodEndMessage msg);
}
