/*
 * Builds the app's root Compose shell: a Scaffold whose bottom tab bar shows only on top-level
 * routes, wrapping a NavHost that maps string routes to screens. Screens never navigate
 * themselves; they receive callbacks that build routes such as "module/{key}?project=..." and hand
 * them to the shared navController. The current back stack entry drives the shell: its route
 * pattern decides whether the bar shows and which tab is highlighted, and its moduleKey argument
 * switches to zero insets and, for two point-cloud modules, a black background. Tab switches pop
 * back to the start destination and save and restore per-tab stacks, except for the "modules" tab.
 */
package cn.ixvotra.app.navigation

import android.net.Uri
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import cn.ixvotra.app.ui.ai.AiScreen
import cn.ixvotra.app.ui.design.ESColors
import cn.ixvotra.app.ui.design.ESIcons
import cn.ixvotra.app.ui.design.ESRadius
import cn.ixvotra.app.ui.files.FilesScreen
import cn.ixvotra.app.ui.home.HomeScreen
import cn.ixvotra.app.ui.module.ModuleHostScreen
import cn.ixvotra.app.ui.modules.ModulesScreen

/**
 * Order fixes both the left-to-right tab order and the index used to place the highlight pill.
 * Each route string must equal the start of a NavHost route pattern for the prefix checks below to
 * match it.
 */
private val topDestinations = listOf(
    TopDestination("home", "首页", ESIcons.home),
    TopDestination("modules", "成果", ESIcons.results),
    TopDestination("ai", "AI", ESIcons.ai),
    TopDestination("files", "文件", ESIcons.files),
    TopDestination("profile", "我的", ESIcons.profile)
)

/**
 * Pill background and the icon and label tint of the selected tab.
 */
private val IosTabSelectedBackground = Color(0xFFE9EBEF)
private val IosTabSelectedForeground = Color(0xFF111827)

@Composable
fun IxvotraApp() {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Before the first entry exists this is "", which matches no destination, so the bar stays
    // hidden.
    val currentRoute = backStackEntry?.destination?.route.orEmpty()

    // Pops everything above the start destination ("home") but keeps home itself, saves no state
    // of the stack being left, and restores none, so Home always comes back without the other
    // tabs' stacks being saved. Shared by the Home tab and by module screens.
    val navigateToHome: () -> Unit = {
        navController.navigate("home") {
            popUpTo(navController.graph.startDestinationId) {
                inclusive = false
                saveState = false
            }
            launchSingleTop = true
            restoreState = false
        }
    }

    // Compares against the route pattern, not the filled-in route: "ai?prompt={prompt}" counts as
    // top-level through the "ai?" prefix, while "modules/{groupKey}" and
    // "module/{moduleKey}?project={project}" do not, so the bar hides there.
    val showBottomBar = topDestinations.any { destination -> currentRoute.isTopLevelRoute(destination.route) }
    // Of the routes below, only the module route declares moduleKey; on the others getString
    // yields null and this becomes "", so isModuleRoute is false.
    val moduleKey = backStackEntry?.arguments?.getString("moduleKey").orEmpty()
    val isModuleRoute = moduleKey.isNotBlank()
    val fullScreenModule = moduleKey in setOf("point-cloud-process", "point-cloud-viewer")
    val screenBackground = if (fullScreenModule) Color.Black else ESColors.background

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .background(screenBackground),
        bottomBar = {
            if (showBottomBar) {
                MainBottomBar(
                    currentRoute = currentRoute,
                    onDestinationClick = { destination ->
                        if (destination.route == "home") {
                            navigateToHome()
                        } else {
                            // Navigating to plain "ai" still matches "ai?prompt={prompt}" because
                            // prompt is nullable with a null default.
                            navController.navigate(destination.route) {
                                popUpTo(navController.graph.startDestinationId) {
                                    // The stack of the tab being left is saved unless it is
                                    // "modules", which is not restored either, so returning to
                                    // that tab always starts fresh and drops any open group page.
                                    // The other tabs keep their stacks across switches.
                                    saveState = currentRoute != "modules"
                                }
                                launchSingleTop = true
                                // Returning to "modules" never restores a saved stack, which pairs
                                // with saveState being false when leaving it.
                                restoreState = destination.route != "modules"
                            }
                        }
                    }
                )
            }
        },
        containerColor = screenBackground,
        contentWindowInsets = if (isModuleRoute) WindowInsets(left = 0.dp) else ScaffoldDefaults.contentWindowInsets
    ) { innerPadding ->
        // Keeps the padding last seen on a non-module route.
        val topLevelPadding = remember { mutableStateOf(innerPadding) }
        // On module routes there is no bar and no insets, so innerPadding shrinks to zero;
        // skipping the update keeps top-level screens underneath on the back stack laid out with
        // the padding last seen on a non-module route.
        if (!isModuleRoute) {
            topLevelPadding.value = innerPadding
        }

        // Route patterns here are the strings currentRoute is compared against above.
        NavHost(
            navController = navController,
            startDestination = "home",
            modifier = Modifier
                .fillMaxSize()
                .background(screenBackground)
        ) {
            composable("home") {
                NonModuleRouteContainer(topLevelPadding.value) {
                    // Project names go through Uri.encode so characters such as "/", "?", "&" or
                    // spaces stay inside one query value; module and group keys are inserted raw
                    // and must already be route-safe.
                    HomeScreen(
                        onModuleClick = { moduleKey -> navController.navigate("module/$moduleKey") },
                        onProjectClick = { project, moduleKey ->
                            navController.navigate("module/$moduleKey?project=${Uri.encode(project)}")
                        },
                        onGroupClick = { groupKey -> navController.navigate("modules/$groupKey") }
                    )
                }
            }
            composable("modules") {
                NonModuleRouteContainer(topLevelPadding.value) {
                    ModulesScreen(
                        onModuleClick = { moduleKey -> navController.navigate("module/$moduleKey") },
                        onProjectClick = { project, moduleKey ->
                            navController.navigate("module/$moduleKey?project=${Uri.encode(project)}")
                        }
                    )
                }
            }
            // A group page is a plain push over "modules"; it is not top-level, so the bar hides
            // and onBack pops back to the list.
            composable("modules/{groupKey}") { entry ->
                NonModuleRouteContainer(topLevelPadding.value) {
                    ModulesScreen(
                        initialGroupKey = entry.arguments?.getString("groupKey"),
                        onModuleClick = { moduleKey -> navController.navigate("module/$moduleKey") },
                        onProjectClick = { project, moduleKey ->
                            navController.navigate("module/$moduleKey?project=${Uri.encode(project)}")
                        },
                        onBack = { navController.popBackStack() }
                    )
                }
            }
            composable(
                "ai?prompt={prompt}",
                arguments = listOf(navArgument("prompt") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                })
            ) { entry ->
                NonModuleRouteContainer(topLevelPadding.value) {
                    // Opened from the tab bar there is no prompt, so the screen gets "" as its
                    // initial message.
                    val prompt = entry.arguments?.getString("prompt").orEmpty()
                    AiScreen(
                        initialMessage = prompt,
                        onModuleClick = { moduleKey -> navController.navigate("module/$moduleKey") },
                        onProjectClick = { project, moduleKey ->
                            navController.navigate("module/$moduleKey?project=${Uri.encode(project)}")
                        },
                        onPointCloudViewerClick = { project -> navController.navigate("module/point-cloud-viewer?project=${Uri.encode(project)}") }
                    )
                }
            }
            composable("files") {
                NonModuleRouteContainer(topLevelPadding.value) {
                    FilesScreen(
                        onModuleClick = { moduleKey -> navController.navigate("module/$moduleKey") },
                        onProjectClick = { project, moduleKey ->
                            navController.navigate("module/$moduleKey?project=${Uri.encode(project)}")
                        },
                        onPointCloudViewerClick = { project -> navController.navigate("module/point-cloud-viewer?project=${Uri.encode(project)}") }
                    )
                }
            }
            composable("profile") { NonModuleRouteContainer(topLevelPadding.value) { ProfileRoute() } }
            // Only project is declared as optional; selectedProjectFileName is null when the route
            // was built without "?project=".
            composable(
                "module/{moduleKey}?project={project}",
                arguments = listOf(
                    navArgument("project") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    }
                )
            ) { entry ->
                ModuleHostScreen(
                    moduleKey = entry.arguments?.getString("moduleKey").orEmpty(),
                    selectedProjectFileName = entry.arguments?.getString("project"),
                    onBack = { navController.popBackStack() },
                    onHome = navigateToHome,
                    onFiles = {
                        navController.navigate("files") {
                            // Unlike the tab bar's "modules" case, this always saves the current
                            // stack and restores the Files tab's saved stack.
                            popUpTo(navController.graph.startDestinationId) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    onModuleClick = { navController.navigate("module/$it") },
                    onProjectClick = { project, targetModuleKey -> navController.navigate("module/$targetModuleKey?project=${Uri.encode(project)}") },
                    onPointCloudViewerClick = { project -> navController.navigate("module/point-cloud-viewer?project=${Uri.encode(project)}") }
                )
            }
        }
    }
}

/**
 * Applies the padding it is given inside a full-size Box; it is the only place top-level screens
 * receive Scaffold padding.
 */
@Composable
private fun NonModuleRouteContainer(
    innerPadding: PaddingValues,
    content: @Composable () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
    ) {
        content()
    }
}

/**
 * Matches the exact route, any path below it ("modules/{groupKey}" for "modules") or any query
 * form ("ai?prompt={prompt}" for "ai"). "module/..." does not start with "modules/", so module
 * routes never select the "modules" tab.
 */
private fun String.isTopRoute(route: String): Boolean {
    return this == route || startsWith("$route/") || startsWith("$route?")
}

private fun String.isSelectedTopRoute(route: String): Boolean {
    return isTopRoute(route)
}

/**
 * Narrower than isTopRoute: child paths like "modules/{groupKey}" are excluded, so they hide the
 * bar.
 */
private fun String.isTopLevelRoute(route: String): Boolean {
    return this == route || startsWith("$route?")
}

@Composable
private fun MainBottomBar(
    currentRoute: String,
    onDestinationClick: (TopDestination) -> Unit
) {
    // indexOfFirst returns -1 when no tab matches; clamping turns that into 0, so the pill rests
    // under the first tab.
    val selectedIndex = topDestinations.indexOfFirst { currentRoute.isSelectedTopRoute(it.route) }.coerceAtLeast(0)
    Surface(
        color = ESColors.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(82.dp)
        ) {
            val horizontalPadding = 8.dp
            val selectedWidth = 48.dp
            val selectedHeight = 34.dp
            // Example: on a 360dp-wide bar, itemWidth = (360 - 16) / 5 = 68.8dp, and index 2 puts
            // the pill at 68.8 * 2 + 8 + (68.8 - 48) / 2 = 156dp, centred in its slot.
            val itemWidth = (maxWidth - horizontalPadding * 2) / topDestinations.size
            val selectedOffsetX by animateDpAsState(
                targetValue = itemWidth * selectedIndex + horizontalPadding + (itemWidth - selectedWidth) / 2,
                label = "bottomTabSelectedOffsetX"
            )
            // Drawn before the Row so it sits behind the icons; y = 12dp is the Row's 8dp vertical
            // padding plus the item's 4dp, and 48 by 34dp equals the icon box, so the pill covers
            // it exactly.
            Box(
                modifier = Modifier
                    .offset(x = selectedOffsetX, y = 12.dp)
                    .width(selectedWidth)
                    .height(selectedHeight)
                    .clip(CircleShape)
                    .background(IosTabSelectedBackground)
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically
            ) {
                topDestinations.forEach { destination ->
                    val selected = currentRoute.isSelectedTopRoute(destination.route)
                    MainBottomNavItem(
                        destination = destination,
                        selected = selected,
                        onClick = { onDestinationClick(destination) }
                    )
                }
            }
        }
    }
}

@Composable
private fun MainBottomNavItem(
    destination: TopDestination,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Animates between the two tints when selection changes, instead of snapping.
    val contentColor by animateColorAsState(
        targetValue = if (selected) IosTabSelectedForeground else ESColors.textSecondary,
        label = "bottomTabForeground"
    )
    Column(
        modifier = Modifier
            .width(66.dp)
            .clip(RoundedCornerShape(ESRadius.card))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            )
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Same size as the highlight pill, so the 24dp icon is centred within it.
        Box(
            modifier = Modifier
                .width(48.dp)
                .height(34.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = destination.icon,
                contentDescription = destination.label,
                modifier = Modifier.size(24.dp),
                tint = contentColor
            )
        }
        Text(
            text = destination.label,
            color = contentColor,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
        )
    }
}
