/*
 * Base activity that locks phones to portrait and leaves other devices free to rotate, applying
 * this in onCreate. Subclasses can call enableFullOrientationSupport later to lift the phone lock.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import fi.selbenix.maggio.library.standalone.R

abstract class OrientationControlActivity : AppCompatActivity()
{
	/**
	 * Any resource value other than exactly "phone" counts as non-phone and gets full rotation.
	 */
	private val isPhone: Boolean
		get() = resources.getString(R.string.device_type) == "phone"

	@SuppressLint("SourceLockedOrientationActivity")
	fun setDefaultOrientationSupport()
	{
		if (isPhone)
		{
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		}
		else
		{
			enableFullOrientationSupport()
		}
	}

	fun enableFullOrientationSupport()
	{
		requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
	}

	fun hideActionBar()
	{
		supportActionBar?.hide()
	}

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		// Runs after super.onCreate, so a subclass calling enableFullOrientationSupport after its
		// own super.onCreate overrides this default.
		setDefaultOrientationSupport()
	}
}
