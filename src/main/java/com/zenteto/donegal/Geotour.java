package com.zenteto.donegal;

import android.app.Application;

/**
 * Application subclass with no added state or behaviour of its own.
 */
public class Geotour extends Application {


}
