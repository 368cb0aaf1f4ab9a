package com.zalmevex.ludio;

/**
 * A Behaviour that Scroll runs on each scroll change, with the current (l, t) and previous
 * (oldl, oldt) offsets set first.
 */
public abstract class ScrollBehaviour implements Behaviour {
    protected int l, t, oldl, oldt;

    public void setPositions(int l, int t, int oldl, int oldt){
        this.l = l;
        this.t = t;
        this.oldl = oldl;
        this.oldt = oldt;
    }
}
