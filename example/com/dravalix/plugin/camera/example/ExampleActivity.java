/*
 * Does what a Unity game's activity does for ClipImg and no more: it creates the plug-in with
 * itself as the context and hands every activity result on to it.
 */
package com.dravalix.plugin.camera.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravalix.plugin.camera.ClipImg;

public class ExampleActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ClipImg.getInstance(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		ClipImg.getInstance(this).onActivityResult(requestCode, resultCode, data);
	}
}
