/*
 * Defers a call to one of two text editor composables by storing every argument in fields and
 * replaying them when the instance is invoked with a compose context. Kind 0 calls
 * TextFields.editor with a String value, and kind 1 calls ValueTextFields.editor with a
 * FieldValue. Each constructor sets kind, and invoke switches on it to cast name and keyboard back
 * to the types that constructor received. All fields are read-only, so every invocation passes the
 * same captured arguments.
 */
package app.sync

import fields.ValueTextFields
import graphics.Fill
import input.FieldValue
import input.ImeSettings
import input.ValueTransform
import interaction.InteractionSink
import recompose.ChangeFlags
import recompose.ComposeContext
import text.Style
import ui.Decoration

class ComposableBinder : (ComposeContext, Int) -> Unit {
    /**
     * Set to 0 only by the String constructor and to 1 only by the FieldValue constructor; any
     * value other than 0 would take the FieldValue branch.
     */
    private val kind: Int
    /**
     * Typed Any because it holds either a String or a FieldValue; the cast in invoke holds only
     * while kind matches the constructor that stored the value.
     */
    private val name: Any
    private val onTap: (Any?) -> Any?
    private val modifier: Decoration
    private val enabled: Boolean
    private val readOnly: Boolean
    private val font: Style
    /**
     * Holds a KeyboardSettings for kind 0 or an ImeSettings for kind 1, and is cast back in invoke
     * the same way as name.
     */
    private val keyboard: Any
    private val handlers: KeyboardHandlers
    private val singleLine: Boolean
    private val size: Int
    private val minSize: Int
    private val transform: ValueTransform
    private val onLayout: (Any?) -> Any?
    private val interactions: InteractionSink
    private val fill: Fill
    private val decoration: (Any?, Any?, Any?) -> Any?
    private val changed: Int
    private val changedHigh: Int
    private val defaults: Int

    constructor(
        name: String,
        onTap: (Any?) -> Any?,
        modifier: Decoration,
        enabled: Boolean,
        readOnly: Boolean,
        font: Style,
        keyboard: KeyboardSettings,
        handlers: KeyboardHandlers,
        singleLine: Boolean,
        size: Int,
        minSize: Int,
        transform: ValueTransform,
        onLayout: (Any?) -> Any?,
        interactions: InteractionSink,
        fill: Fill,
        decoration: (Any?, Any?, Any?) -> Any?,
        changed: Int,
        changedHigh: Int,
        defaults: Int
    ) {
        kind = 0
        this.name = name
        this.onTap = onTap
        this.modifier = modifier
        this.enabled = enabled
        this.readOnly = readOnly
        this.font = font
        this.keyboard = keyboard
        this.handlers = handlers
        this.singleLine = singleLine
        this.size = size
        this.minSize = minSize
        this.transform = transform
        this.onLayout = onLayout
        this.interactions = interactions
        this.fill = fill
        this.decoration = decoration
        this.changed = changed
        this.changedHigh = changedHigh
        this.defaults = defaults
    }

    /**
     * Parameters follow the order of ValueTextFields.editor, but fields are assigned by name, so
     * each field means the same under either constructor.
     */
    constructor(
        name: FieldValue,
        onTap: (Any?) -> Any?,
        modifier: Decoration,
        font: Style,
        transform: ValueTransform,
        onLayout: (Any?) -> Any?,
        interactions: InteractionSink,
        fill: Fill,
        enabled: Boolean,
        size: Int,
        minSize: Int,
        keyboard: ImeSettings,
        handlers: KeyboardHandlers,
        readOnly: Boolean,
        singleLine: Boolean,
        decoration: (Any?, Any?, Any?) -> Any?,
        changed: Int,
        changedHigh: Int,
        defaults: Int
    ) {
        kind = 1
        this.name = name
        this.onTap = onTap
        this.modifier = modifier
        this.font = font
        this.transform = transform
        this.onLayout = onLayout
        this.interactions = interactions
        this.fill = fill
        this.enabled = enabled
        this.size = size
        this.minSize = minSize
        this.keyboard = keyboard
        this.handlers = handlers
        this.readOnly = readOnly
        this.singleLine = singleLine
        this.decoration = decoration
        this.changed = changed
        this.changedHigh = changedHigh
        this.defaults = defaults
    }

    /**
     * The changedFlags argument is ignored. Both branches set the lowest bit of the stored changed
     * mask before ChangeFlags.update, so 6 becomes 7 and 7 stays 7, and pass changedHigh and
     * defaults as captured.
     */
    override fun invoke(composer: ComposeContext, changedFlags: Int) {
        when (kind) {
            0 -> TextFields.editor(
                name as String, onTap, modifier, enabled, readOnly, font, keyboard as KeyboardSettings, handlers,
                singleLine, size, minSize, transform, onLayout, interactions, fill, decoration, composer,
                ChangeFlags.update(changed or 1), ChangeFlags.update(changedHigh), defaults
            )
            else -> ValueTextFields.editor(
                name as FieldValue, onTap, modifier, font, transform, onLayout, interactions, fill, enabled,
                size, minSize, keyboard as ImeSettings, handlers, readOnly, singleLine, decoration, composer,
                ChangeFlags.update(changed or 1), ChangeFlags.update(changedHigh), defaults
            )
        }
    }
}
