package com.elvorio.wsy;

/** The base of the older screens. */
public class MyBaseActivity extends UIBaseActivity {
}
