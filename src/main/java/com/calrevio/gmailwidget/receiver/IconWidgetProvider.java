package com.calrevio.gmailwidget.receiver;

/**
 * Provider of icon widgets
 */
public class IconWidgetProvider extends GenericWidgetProvider {
}
