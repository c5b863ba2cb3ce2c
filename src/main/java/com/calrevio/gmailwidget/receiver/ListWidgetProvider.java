package com.calrevio.gmailwidget.receiver;

/**
 * Provider of list widgets
 */
public class ListWidgetProvider extends GenericWidgetProvider {
}
