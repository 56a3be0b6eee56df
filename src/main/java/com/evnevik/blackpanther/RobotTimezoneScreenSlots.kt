/*
 * Holds prebuilt composable lambdas for the device timezone screen and its picker: titles, back
 * arrows, search field decorations, and a card shown when a search matches nothing. Each lambda is
 * created once as a property of a singleton object. Callers therefore pass the same instance on
 * every recomposition instead of allocating a new one.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Composable 单例缓存 - 提升重组性能
 */
internal object RobotTimezoneScreenSlots {

    /**
     * The title is read from a string resource during composition, so it follows the current
     * locale.
     */
    val `deviceTimezoneTitle`: @Composable () -> Unit = {
        run {
            Text(
                text = stringResource(R.string.device_timezone_title),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
        }
    }

    /**
     * The AutoMirrored arrow flips in right-to-left layouts, and its content description gives
     * screen readers a label.
     */
    val `backIcon`: @Composable () -> Unit = {
        run {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.action_back)
            )
        }
    }

    val `timezonePickerTitle`: @Composable () -> Unit = {
        run {
            Text(
                text = stringResource(R.string.device_timezone_picker_title),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
        }
    }

    /**
     * This has the same arrow and label as backIcon, kept as its own instance for the picker.
     */
    val `pickerBackIcon`: @Composable () -> Unit = {
        run {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.action_back)
            )
        }
    }

    val `searchPlaceholder`: @Composable () -> Unit = {
        run {
            Text(text = "搜索城市或时区（如 东京 / Tokyo / GMT+9）")
        }
    }

    /**
     * The content description is null, so accessibility services treat this icon as decorative.
     */
    val `searchIcon`: @Composable () -> Unit = {
        run {
            Icon(
                imageVector = Icons.Outlined.Search,
                contentDescription = null
            )
        }
    }

    /**
     * Unlike the search icon, this one has a content description, so screen readers announce it.
     */
    val `clearSearchIcon`: @Composable () -> Unit = {
        run {
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = "清空搜索"
            )
        }
    }

    /**
     * The ColumnScope receiver lets this be passed directly as ElevatedCard's content.
     */
    val `noMatchCardContent`: @Composable ColumnScope.() -> Unit = {
        run {
            Text(
                text = "未找到匹配的时区，可尝试输入城市中文名或 IANA 标识",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 18.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * The LazyItemScope receiver lets this serve as a lazy-list item. It builds a full-width card
     * with 22 dp rounded corners on the low surface container color, and fills it with
     * noMatchCardContent.
     */
    val `noMatchCardItem`: @Composable LazyItemScope.() -> Unit = {
        run {
            ElevatedCard(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.elevatedCardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerLow
                ),
                content = noMatchCardContent
            )
        }
    }
}
