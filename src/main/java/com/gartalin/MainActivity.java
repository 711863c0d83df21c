package com.gartalin;

import com.reactnativenavigation.NavigationActivity;

/**
 * The launcher activity; the navigation library hosts the React screens in it.
 */
public class MainActivity extends NavigationActivity {
}
