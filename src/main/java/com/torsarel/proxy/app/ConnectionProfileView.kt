/*
 * Full-screen editor for the three connection settings, laid over other views in a parent frame.
 * Construction builds a card of labelled fields and buttons, fills the fields from the initial
 * draft, and attaches a watcher to each field. The watcher strips whitespace and rechecks whether
 * all three fields are filled, which enables or dims the done button and the share link. Done and
 * share pass the cleaned draft to their callbacks, while back hides the keyboard and then calls
 * onClose, leaving removal to the caller. onMeasure sizes the header image from the width, and
 * onLayout places image and card so they overlap, either centred or lifted above the keyboard.
 */
package com.torsarel.proxy.app

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class ConnectionProfileView(
    context: Context,
    initialProfile: ConnectionProfileDraft,
    private val onDone: (ConnectionProfileDraft) -> Unit,
    private val onShare: (ConnectionProfileDraft) -> Unit,
    private val onClose: () -> Unit
) : FrameLayout(context) {
    private val header = ImageView(context)
    private val form = LinearLayout(context)
    /**
     * Each field is created while the properties initialise, before init calls buildForm, so
     * addField can place them in the card.
     */
    private val hostField = profileField("имя сервера", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
    private val userField = profileField("ваш логин", InputType.TYPE_CLASS_TEXT)
    private val passwordField = profileField("ваш пароль", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    /**
     * Assigned in buildForm; updateDoneState checks for this before touching the button or the
     * share link.
     */
    private lateinit var doneButton: Button
    private lateinit var shareLink: TextView
    /**
     * Keyboard bottom inset in pixels. It is 0 while the keyboard is hidden or when no inset
     * listener is installed, and onLayout picks its placement branch on it.
     */
    private var imeBottom = 0

    init {
        setBackgroundColor(color(R.color.profile_background))
        // Clickable and focusable so that touches on empty areas stop here instead of reaching the
        // views beneath it in the parent frame.
        isClickable = true
        isFocusable = true
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        header.setImageResource(R.drawable.profile_header)
        header.scaleType = ImageView.ScaleType.CENTER_CROP
        header.alpha = 0.9f
        // Starting height only; onMeasure replaces it with a height derived from the measured
        // width.
        header.layoutParams =
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                dp(330),
                Gravity.TOP
            )
        addView(header)

        form.orientation = LinearLayout.VERTICAL
        // This rounded() takes a radius already converted to pixels, so dp(14) is passed here.
        form.background = rounded(color(R.color.profile_form_background), dp(14), color(R.color.stroke_default))
        form.setPadding(dp(20), dp(16), dp(20), dp(16))
        // Only horizontal margins are set here, because onLayout computes the vertical position by
        // hand.
        form.layoutParams =
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                leftMargin = dp(18)
                rightMargin = dp(18)
            }
        addView(form)

        // The fields are filled before the cleaners are attached, so initial text is not stripped
        // until the user edits it. currentDraft still cleans whatever it reads.
        buildForm()
        hostField.setText(initialProfile.hostname)
        userField.setText(initialProfile.username)
        passwordField.setText(initialProfile.password)
        listOf(hostField, userField, passwordField).forEach { field -> field.attachCleaner() }
        // Sets the starting enabled state, because the setText calls above ran before any watcher
        // existed.
        updateDoneState()
        // Keyboard insets are read only on API 30 and later. On older versions imeBottom stays 0
        // and the keyboard-free placement is always used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setOnApplyWindowInsetsListener { _, insets ->
                imeBottom = insets.getInsets(WindowInsets.Type.ime()).bottom
                // A new inset changes only positions, so a new layout pass makes onLayout use it.
                requestLayout()
                insets
            }
        }
    }

    /**
     * Every whitespace character is removed from each field, so a draft never holds spaces, even
     * for text set without passing through the cleaner.
     */
    fun currentDraft(): ConnectionProfileDraft =
        ConnectionProfileDraft(
            hostname = hostField.text.clean(),
            username = userField.text.clean(),
            password = passwordField.text.clean()
        )

    /**
     * The keyboard is hidden first, while the view still has its window token, because onClose may
     * remove the view.
     */
    fun close() {
        hideKeyboard()
        onClose()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Width times 740/900, capped at 360 dp. For example, a width of 1080 px at density 3
        // gives min(888, 1080) = 888 px.
        val imageHeight = minOf((width * 740f / 900f).toInt(), dp(360))
        val headerParams = header.layoutParams as LayoutParams
        // Assigning layout params requests another layout pass, so they are reassigned only when
        // the height actually changes.
        if (headerParams.height != imageHeight) {
            headerParams.height = imageHeight
            header.layoutParams = headerParams
        }
        // super.onMeasure measured the header with its old height, so both children are measured
        // again. The margins are included, so the card's width excludes its 18 dp margins.
        measureChildWithMargins(header, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(form, widthMeasureSpec, 0, heightMeasureSpec, 0)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // super places the children from their layout params. The two layout calls at the end then
        // replace both positions.
        super.onLayout(changed, left, top, right, bottom)
        val width = right - left
        val height = bottom - top
        val margin = dp(18)
        // The card never starts higher than the status bar plus 8 dp.
        val minTop = statusBarHeight() + dp(8)
        // This is the lowest bottom allowed for the card: above the keyboard with a 12 dp gap, or
        // above the navigation bar with a 16 dp gap.
        val availableBottom =
            height -
                (if (imeBottom > 0) imeBottom else navigationBarHeight()) -
                dp(if (imeBottom > 0) 12 else 16)
        val formHeight = form.measuredHeight
        val imageOverlap = dp(70)
        // The card overlaps the bottom 70 dp of the image, so the stacked pair is that much
        // shorter than the two heights added together.
        val clusterHeight = header.measuredHeight + formHeight - imageOverlap
        // Without the keyboard the pair is centred. For example, at density 2 with height 2400,
        // header 720 and form 800, the overlap is 140 and the cluster is 1380, so formTop = (2400
        // - 1380) / 2 + 720 - 140 = 1090. With the keyboard, the card's bottom sits on
        // availableBottom.
        val formTop =
            when {
                imeBottom > 0 -> maxOf(minTop, availableBottom - formHeight)
                else -> maxOf(minTop, (height - clusterHeight) / 2 + header.measuredHeight - imageOverlap)
            }
        val headerTop =
            when {
                // The header stays aligned with the card but is clamped between 0 and minTop. For
                // example, with formTop 676 the raw top is 676 + 140 - 720 = 96; a minTop of 64
                // then gives 64.
                imeBottom > 0 -> maxOf(0, minOf(minTop, formTop + imageOverlap - header.measuredHeight))
                else -> maxOf(0, formTop + imageOverlap - header.measuredHeight)
            }

        header.layout(0, headerTop, width, headerTop + header.measuredHeight)
        form.layout(margin, formTop, width - margin, formTop + formHeight)
    }

    /**
     * Children are added in display order: the title, three labelled fields, done, back and the
     * share link.
     */
    private fun buildForm() {
        form.addView(label("Настройка подключения", R.style.TextAppearance_Torsarel_DialogTitle).apply {
            gravity = Gravity.CENTER
            setTextColor(color(R.color.primary))
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        })
        addField("Сервер", hostField)
        addField("Имя пользователя", userField)
        addField("Пароль", passwordField)
        doneButton =
            Button(context).apply {
                text = "Готово"
                isAllCaps = false
                setTextAppearance(R.style.TextAppearance_Torsarel_Button)
                background = rounded(color(R.color.primary), dp(14))
                // Sends the cleaned draft. Whether the view closes is left to onDone.
                setOnClickListener { onDone(currentDraft()) }
                layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(46)).apply {
                    topMargin = dp(16)
                }
            }
        form.addView(doneButton)
        form.addView(Button(context).apply {
            text = "Назад"
            isAllCaps = false
            setTextAppearance(R.style.TextAppearance_Torsarel_Button_Danger)
            background = rounded(color(R.color.disconnect_background), dp(14))
            // Goes through close() so the keyboard is hidden before onClose runs.
            setOnClickListener { close() }
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(46)).apply {
                topMargin = dp(12)
            }
        })
        shareLink =
            TextView(context).apply {
                text = "поделиться аккаунтом"
                gravity = Gravity.CENTER
                setTextAppearance(R.style.TextAppearance_Torsarel_Body_Secondary)
                setOnClickListener { onShare(currentDraft()) }
                layoutParams = LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dp(12)
                }
            }
        form.addView(shareLink)
    }

    private fun addField(title: String, field: EditText) {
        form.addView(label(title, R.style.TextAppearance_Torsarel_Body_Secondary).apply {
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(10)
                bottomMargin = dp(6)
            }
        })
        form.addView(field)
    }

    /**
     * Builds an underlined single-line field 36 dp high with no padding, so the text sits directly
     * above the underline.
     */
    private fun profileField(hintText: String, inputTypeValue: Int) =
        EditText(context).apply {
            hint = hintText
            // Single line first: set afterwards, it would replace the password field's masking.
            isSingleLine = true
            inputType = inputTypeValue
            setTextAppearance(R.style.TextAppearance_Torsarel_Input)
            background = underline(color(R.color.stroke_default))
            setPadding(0, 0, 0, 0)
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(36))
        }

    private fun underline(strokeColor: Int) =
        LayerDrawable(arrayOf(ColorDrawable(strokeColor))).apply {
            // The colour layer is inset 35 dp from the top inside a 36 dp field, which leaves a
            // line about 1 dp thick at the bottom.
            setLayerInset(0, 0, dp(35), 0, 0)
        }

    // Strips whitespace from the field while the user types.
    private fun EditText.attachCleaner() {
        addTextChangedListener(
            object : TextWatcher {
                // Set while this watcher replaces the text. setText calls afterTextChanged again,
                // and the flag stops that nested call from cleaning a second time.
                private var editing = false

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

                override fun afterTextChanged(s: Editable?) {
                    // A nested call made during the replacement below, or a null text, only
                    // refreshes the button state.
                    if (editing || s == null) {
                        updateDoneState()
                        return
                    }
                    val cleaned = s.toString().clean()
                    // Text is replaced only when cleaning changed it. For example, typing "ab c"
                    // becomes "abc" and the cursor moves to the end, at 3.
                    if (cleaned != s.toString()) {
                        editing = true
                        setText(cleaned)
                        setSelection(cleaned.length)
                        editing = false
                    }
                    updateDoneState()
                }
            }
        )
    }

    /**
     * The done button and share link are enabled only when all three cleaned fields are non-empty;
     * otherwise both are dimmed to 0.42 alpha.
     */
    private fun updateDoneState() {
        // Returns without effect if called before buildForm has created the button.
        if (!::doneButton.isInitialized) return
        val valid = listOf(hostField, userField, passwordField).all { field ->
            field.text.clean().isNotEmpty()
        }
        doneButton.isEnabled = valid
        doneButton.alpha = if (valid) 1f else 0.42f
        shareLink.isEnabled = valid
        shareLink.alpha = if (valid) 1f else 0.42f
    }

    /**
     * Null becomes an empty string, and whitespace is removed anywhere in the text, not only at
     * the ends. For example, " a b\n" becomes "ab".
     */
    private fun CharSequence?.clean(): String =
        this?.toString().orEmpty().filterNot { character ->
            character.isWhitespace()
        }

    private fun hideKeyboard() {
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses this view's window token, so it acts only while the view is attached.
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
    }

    private fun label(text: String, textAppearance: Int) =
        TextView(context).apply {
            this.text = text
            setTextAppearance(textAppearance)
        }

    private fun rounded(color: Int, radius: Int, strokeColor: Int? = null) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius.toFloat()
            strokeColor?.let { setStroke(dp(1), it) }
        }

    private fun color(id: Int) = context.resources.getColor(id, context.theme)

    /**
     * The result is truncated toward zero. For example, 14 dp at density 2.625 is 36.75, which
     * gives 36 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun statusBarHeight(): Int {
        // Looks up the platform dimension by name and falls back to 0 when the platform does not
        // define it; navigationBarHeight below works the same way.
        val identifier = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (identifier > 0) resources.getDimensionPixelSize(identifier) else 0
    }

    private fun navigationBarHeight(): Int {
        val identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (identifier > 0) resources.getDimensionPixelSize(identifier) else 0
    }
}
