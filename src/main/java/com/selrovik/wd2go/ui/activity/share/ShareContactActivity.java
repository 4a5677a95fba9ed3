package com.selrovik.wd2go.ui.activity.share;

import com.selrovik.wd2go.ui.activity.AbstractActivity;

/**
 * The share screen for picking contacts, named in AbstractActivity's back handling: the back key
 * keeps its default handling (it closes this screen) instead of going to the sign-in.
 */
public class ShareContactActivity extends AbstractActivity {
}
