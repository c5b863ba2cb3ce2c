package com.calrevio.gmailwidget.receiver;

/**
 * Provider of stack widgets
 */
public class StackWidgetProvider extends GenericWidgetProvider {
}
