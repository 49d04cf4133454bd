package com.elvorio.wsy;

/** The base of the newer screens. */
public class MyBaseActivity2 extends UIBaseActivity {
}
