package com.tortera.nyagaapp;

public class GCMDefine
{	
	public static final String SENDER_ID="YOUR_GCM_SENDER_ID"; //PROJECT ID for Google Cloud Messaging
	
	public static final Class<?> MAIN_ACTIVITY_CLASS=NyagaApp.class; //put your mainactivity name here
	
}
