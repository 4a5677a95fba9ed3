package com.selrovik.android.service.core.impl;

import com.selrovik.android.service.core.ReleasableList;
import com.selrovik.wd2go.core.OrionDeviceAgent;

/**
 * The older layer's releasable list under this layer's ReleasableList type.
 */
public class ArrayReleasableList<E> extends OrionDeviceAgent.ArrayReleasableList<E> implements ReleasableList<E> {
    private static final long serialVersionUID = 1L;

    public ArrayReleasableList(String fullpath) {
        super(fullpath);
    }
}
