// Stand-in for the StartApp SDK, which no registry serves: no ad service is behind it.
package com.startapp.android.publish.adsCommon;

/** An ad as the listeners receive it. */
public class Ad {
}
