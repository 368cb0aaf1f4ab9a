package com.zalmevex.ludio;

/**
 * An action handed to a control and run when its event happens.
 */
public interface Behaviour {
    void Execute();
}
