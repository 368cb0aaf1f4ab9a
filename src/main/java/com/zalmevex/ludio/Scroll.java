/*
 * Wraps a ScrollView so that each scroll change is passed to every registered ScrollBehaviour.
 * They run in registration order, after the base class has handled the change.
 */
package com.zalmevex.ludio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class Scroll extends ScrollView{

    /**
     * Behaviours are only ever added. Registering the same one twice makes it run twice per
     * scroll.
     */
    private List<ScrollBehaviour> _onScrolls = new ArrayList<>();

    public Scroll(Context context) {
        super(context);
    }

    public Scroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Scroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Scroll(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void addOnScrollBehaviour(ScrollBehaviour scrollBehaviour){
        _onScrolls.add(scrollBehaviour);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for(int i = 0; i < _onScrolls.size(); i++){
            // Each behaviour gets the new (l, t) and old (oldl, oldt) offsets stored just before
            // its Execute call. A scroll from y=100 to y=140 passes t=140 and oldt=100.
            _onScrolls.get(i).setPositions(l, t, oldl, oldt);
            _onScrolls.get(i).Execute();
        }
    }
}
