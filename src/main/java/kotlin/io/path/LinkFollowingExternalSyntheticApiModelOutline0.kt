/*
 * Wraps Android and java.nio constructors and view methods in top-level functions, each of which
 * either builds one object from its arguments or forwards one call to the given view unchanged. No
 * state is kept between calls and no call order is required. The JvmName annotation fixes the name
 * of the JVM class that holds these functions.
 */
@file:JvmName("LinkFollowing\$\$ExternalSyntheticApiModelOutline0")

package kotlin.io.path

import android.app.NotificationChannel
import android.content.res.loader.ResourcesLoader
import android.view.ViewStructure
import android.view.autofill.AutofillId
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.textfield.TextInputLayout
import dalvik.system.DelegateLastClassLoader
import java.nio.file.FileSystemException

/**
 * Arguments go straight to the constructor, and importance is not range-checked here.
 */
fun newNotificationChannel(id: String?, name: CharSequence?, importance: Int): NotificationChannel =
  NotificationChannel(id, name, importance)

fun newResourcesLoader(): ResourcesLoader = ResourcesLoader()

/**
 * Returns the layout's own autofill ID, which may be null.
 */
fun getAutofillId(textInputLayout: TextInputLayout): AutofillId? = textInputLayout.autofillId

fun newDelegateLastClassLoader(classPath: String?, parent: ClassLoader?): DelegateLastClassLoader =
  DelegateLastClassLoader(classPath, parent)

/**
 * The exception carries only this file string, with no second file or reason.
 */
fun newFileSystemException(file: String?): FileSystemException =
  FileSystemException(file)

fun m_2() {}

fun setKeyboardNavigationCluster(appBarLayout: AppBarLayout, enabled: Boolean) {
  appBarLayout.setKeyboardNavigationCluster(enabled)
}

fun setDefaultFocusHighlightEnabled(navigationBarItemView: NavigationBarItemView, enabled: Boolean) {
  navigationBarItemView.setDefaultFocusHighlightEnabled(enabled)
}

/**
 * The structure and flags are forwarded unchanged, and the layout fills the structure itself.
 */
fun onProvideAutofillStructure(textInputLayout: TextInputLayout, structure: ViewStructure, flags: Int) {
  textInputLayout.onProvideAutofillStructure(structure, flags)
}

fun `m$1`() {}

fun onProvideAutofillVirtualStructure(textInputLayout: TextInputLayout, structure: ViewStructure, flags: Int) {
  textInputLayout.onProvideAutofillVirtualStructure(structure, flags)
}

fun `m$2`() {}
