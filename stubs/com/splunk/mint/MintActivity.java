/*
 * Stand-in for the Splunk Mint SDK's MintActivity, which no registry serves: a plain Activity.
 */
package com.splunk.mint;

import android.app.Activity;

public class MintActivity extends Activity {
}
