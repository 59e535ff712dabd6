/*
 * Application class inheriting everything from TvApplication, adding nothing.
 */
package com.talnemex.tattelecom;

import com.talnemex.app.TvApplication;

public class TattelecomTvApplication extends TvApplication {
}
