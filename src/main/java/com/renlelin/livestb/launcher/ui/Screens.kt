/*
 * Names the launcher's navigation destinations and builds route strings from them. invoke returns
 * the route pattern, with a {name} placeholder for each declared argument, and withArgs fills in
 * concrete values in order.
 */
package com.renlelin.livestb.launcher.ui

enum class Screens(private val args: List<String>? = null, val isTabItem: Boolean = false, val tabIcon: Int? = null) {
    WelcomeWizardScreen(),
    WelcomeScreen(),
    SelectWifiScreen(),
    WaitingForNetwork(),
    EnterWifiPasswordScreen(),
    AvatarScreen(),
    RoomScreen(),
    LoadingScreen(),
    ActivationScreen(),
    BlankScreen(),
    DashboardScreen(),
    NoInternetScreen(),
    SettingWifi(),
    SettingLanguage(),
    SettingAvatar(),
    SettingRoom(),

    ;

    /**
     * No entry declares args, so each one currently returns its bare name, for example RoomScreen.
     */
    operator fun invoke(): String {
        val argsString = StringBuilder()
        args?.forEach { argName ->
            argsString.append("/{$argName}")
        }

        return "${name}$argsString"
    }

    /**
     * Each value is appended after a slash: RoomScreen.withArgs(3, "a") gives RoomScreen/3/a.
     */
    fun withArgs(vararg args: Any): String{
        val argsString = StringBuilder()
        args.forEach { arg ->
            argsString.append("/$arg")
        }
        return "${name}$argsString"
    }
}
