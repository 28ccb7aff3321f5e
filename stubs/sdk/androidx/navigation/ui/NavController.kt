// Stands in for androidx.navigation:navigation-ui-ktx (its NavController.navigateUp extension), which no
// registry here serves: it hands the call to NavigationUI of navigation-ui.
package androidx.navigation.ui

import androidx.navigation.NavController

fun NavController.navigateUp(appBarConfiguration: AppBarConfiguration): Boolean =
    NavigationUI.navigateUp(this, appBarConfiguration)
