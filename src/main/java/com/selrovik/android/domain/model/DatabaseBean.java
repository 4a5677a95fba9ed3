package com.selrovik.android.domain.model;

/**
 * Base of the beans of this layer. It is the same bean as the older layer's, so both layers
 * store rows the same way.
 */
public abstract class DatabaseBean extends com.selrovik.wd2go.model.DatabaseBean {
}
