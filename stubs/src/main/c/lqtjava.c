/* Stand-in for the lqtjava engine's native library: empty, so that System.loadLibrary("lqtjava") loads; the work is done by the Java stand-in in com.drabevio. */
