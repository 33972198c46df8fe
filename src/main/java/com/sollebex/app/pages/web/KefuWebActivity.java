package com.sollebex.app.pages.web;

/**
 * Customer-support page; the same screen as WebActivity, started with the support address.
 */
public class KefuWebActivity extends WebActivity {
}
