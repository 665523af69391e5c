package com.solvarex.appygamer.launcher;

import com.samsung.zeropage.ZeroPageActivity;

/**
 * The app's page in the launcher, left of the home screen.
 */
public class MainActivity extends ZeroPageActivity {
}
