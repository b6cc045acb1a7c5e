/*
 * Supplies Material outlined icons to the UI, either as fixed properties or chosen by string key.
 * groupIcon picks an icon for a module group. subModuleIcon checks its own key first and, when
 * that key is not listed, hands the group key to groupIcon, which falls back to a generic icon.
 * Because of this chain, every call returns an icon, and an unknown key never throws. All matching
 * is exact and case-sensitive.
 */
package cn.ixvotra.app.ui.design

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.automirrored.outlined.CallSplit
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Architecture
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.Balance
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.ChangeHistory
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CropPortrait
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material.icons.outlined.Dataset
import androidx.compose.material.icons.outlined.DeviceHub
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.EditRoad
import androidx.compose.material.icons.outlined.Egg
import androidx.compose.material.icons.outlined.FindInPage
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.ForkRight
import androidx.compose.material.icons.outlined.FormatListNumbered
import androidx.compose.material.icons.outlined.Functions
import androidx.compose.material.icons.outlined.Gesture
import androidx.compose.material.icons.outlined.Grid3x3
import androidx.compose.material.icons.outlined.GridOn
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Hexagon
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material.icons.outlined.LocationSearching
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Polyline
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Scale
import androidx.compose.material.icons.outlined.ScatterPlot
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SouthWest
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.StackedLineChart
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.SyncAlt
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.Terrain
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.Waves
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Stateless holder that needs no setup before use.
 */
object ESIcons {
    val home = Icons.Outlined.Home
    /**
     * AutoMirrored icons flip horizontally in right-to-left layouts, which suits directional
     * shapes such as this one and the back arrow.
     */
    val results = Icons.AutoMirrored.Outlined.Article
    val ai = Icons.Outlined.AutoAwesome
    val files = Icons.Outlined.Folder
    val profile = Icons.Outlined.Person
    val search = Icons.Outlined.Search
    val close = Icons.Outlined.Close
    val back = Icons.AutoMirrored.Outlined.ArrowBack
    val save = Icons.Outlined.Save
    val calculate = Icons.Outlined.Calculate
    val add = Icons.Outlined.Add
    /**
     * FolderOpen here is kept distinct from files, which uses the closed Folder icon.
     */
    val open = Icons.Outlined.FolderOpen

    /**
     * The six keys match those in ESColors.moduleAccent, so a new group needs an entry in both
     * places to get its own icon and colour. Any other key, including an empty one, returns
     * Dataset.
     */
    fun groupIcon(groupKey: String): ImageVector = when (groupKey) {
        "terrain" -> Icons.Outlined.Public
        "adjust" -> Icons.Outlined.Functions
        "point-cloud" -> Icons.Outlined.Hub
        "curve" -> Icons.Outlined.EditRoad
        "base-measure" -> Icons.Outlined.Architecture
        "earthwork" -> Icons.Outlined.ViewInAr
        else -> Icons.Outlined.Dataset
    }

    /**
     * groupKey is read only when subModuleKey is unlisted. For example, ("ramp", "curve") gives
     * ForkRight, while ("unknown", "curve") gives EditRoad through groupIcon, and ("Ramp",
     * "curve") also falls back because case differs. Some icons are shared. Hub serves both
     * "virtual-focus" and the "point-cloud" group, Public serves "gauss-reverse" and the "terrain"
     * group, and Architecture serves "angle-dist-resection" and the "base-measure" group. An icon
     * alone therefore does not identify a module.
     */
    fun subModuleIcon(subModuleKey: String, groupKey: String): ImageVector = when (subModuleKey) {
        "free-traverse" -> Icons.Outlined.Autorenew
        "compound" -> Icons.Outlined.DeviceHub
        "jd-full" -> Icons.Outlined.FormatListNumbered
        "three-point" -> Icons.Outlined.ScatterPlot
        "coord-transform" -> Icons.Outlined.SyncAlt
        "coord-forward" -> Icons.Outlined.NorthEast
        "map-sheet" -> Icons.Outlined.GridView
        "zone-convert" -> Icons.Outlined.SwapHoriz
        "angle-dist-resection" -> Icons.Outlined.Architecture
        "coord-reverse" -> Icons.Outlined.SouthWest
        "dwg-viewer" -> Icons.Outlined.FindInPage
        "contour-draw" -> Icons.Outlined.Landscape
        "contour-earthwork" -> Icons.Outlined.Terrain
        "virtual-focus" -> Icons.Outlined.Hub
        "dtm-earthwork" -> Icons.Outlined.TableChart
        "comprehensive" -> Icons.Outlined.Gesture
        "gauss-forward" -> Icons.Outlined.Grid3x3
        "gauss-reverse" -> Icons.Outlined.Public
        "combo" -> Icons.Outlined.AccountTree
        "detail-survey" -> Icons.Outlined.NearMe
        "dist-resection" -> Icons.Outlined.Straighten
        "line-layout" -> Icons.Outlined.Polyline
        "vertical-layout" -> Icons.Outlined.StackedLineChart
        "circle-layout" -> Icons.Outlined.RadioButtonUnchecked
        "s-curve" -> Icons.Outlined.Waves
        "egg-curve" -> Icons.Outlined.Egg
        "side-intersection" -> Icons.AutoMirrored.Outlined.CallSplit
        "forward-intersection" -> Icons.Outlined.ChangeHistory
        "ramp" -> Icons.Outlined.ForkRight
        "section-earthwork" -> Icons.Outlined.BarChart
        "area-calc" -> Icons.Outlined.CropSquare
        "grid-earthwork" -> Icons.Outlined.GridOn
        "point-cloud-viewer" -> Icons.Outlined.Visibility
        "point-cloud-process" -> Icons.Outlined.Edit
        "branch-traverse" -> Icons.Outlined.Timeline
        "closed-traverse" -> Icons.Outlined.Hexagon
        "link-traverse" -> Icons.Outlined.CropPortrait
        "closed-level" -> Icons.Outlined.Speed
        "link-level" -> Icons.Outlined.Balance
        "branch-level" -> Icons.Outlined.Scale
        "resection" -> Icons.Outlined.LocationSearching
        else -> groupIcon(groupKey)
    }
}
