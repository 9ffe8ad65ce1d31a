/*
 * Builds a full-screen welcome view in code: a cropped header image and a rounded form card that
 * overlaps the header's lower edge. The card holds a title, a login button and a register button.
 * Both button callbacks come from the caller, and the view only forwards clicks to them. onMeasure
 * resizes the header from the available width, and onLayout then places the header and form by
 * hand instead of using FrameLayout's own placement. setRegistrationLoading swaps the register
 * label for a spinner, using views that createRegisterButton stores during construction.
 */
package com.torsarel.proxy.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.max

class WelcomeScreenView(
    context: Context,
    private val onLoginPassword: () -> Unit,
    private val onRegister: () -> Unit,
) : FrameLayout(context) {
    private val header = ImageView(context)
    private val form = LinearLayout(context)
    /**
     * Set only by createRegisterButton, which init reaches through buildForm; before that,
     * setRegistrationLoading returns without doing anything.
     */
    private var registerButton: Button? = null
    private var registerSpinner: ProgressBar? = null

    init {
        setBackgroundColor(color(R.color.profile_background))
        // Being clickable, the view consumes touches on its background so they do not reach views
        // beneath it.
        isClickable = true
        isFocusable = true
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        header.apply {
            setImageResource(R.drawable.profile_header)
            scaleType = ImageView.ScaleType.CENTER_CROP
            alpha = 0.9f
            // The 330 dp height is only a starting value; onMeasure overwrites it from the view's
            // width.
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dp(330), Gravity.TOP)
        }
        addView(header)

        form.orientation = LinearLayout.VERTICAL
        form.background = rounded(
            color(R.color.profile_form_background),
            dp(14),
            color(R.color.stroke_default)
        )
        form.setPadding(dp(20), dp(18), dp(20), dp(18))
        // These 18 dp side margins match horizontalPadding in onLayout, and they also narrow the
        // width that measureChildWithMargins gives the form.
        form.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            leftMargin = dp(18)
            rightMargin = dp(18)
        }
        addView(form)
        buildForm()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The header keeps a 900:740 width-to-height ratio, capped at 360 dp. For example, a width
        // of 900 px at density 2 gives 740 px against a 720 px cap, so the height is 720.
        val headerHeight = minOf((width * 740f / 900f).toInt(), dp(360))
        val headerParams = header.layoutParams as LayoutParams
        // The layout params are written only on a real change, because assigning them requests
        // another layout pass.
        if (headerParams.height != headerHeight) {
            headerParams.height = headerHeight
            header.layoutParams = headerParams
        }
        // Both children are measured again after super.onMeasure, so the header's new height takes
        // effect in this same pass.
        measureChildWithMargins(header, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(form, widthMeasureSpec, 0, heightMeasureSpec, 0)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // super places the children by FrameLayout rules, and the explicit layout calls below then
        // replace those positions.
        super.onLayout(changed, left, top, right, bottom)
        val width = right - left
        val horizontalPadding = dp(18)
        val minTop = statusBarHeight() + dp(8)
        val minBottom = navigationBarHeight() + dp(16)
        val headerOverlap = dp(70)
        val headerHeight = header.measuredHeight
        val formHeight = form.measuredHeight
        // Header and form are centred as one stack, the form overlapping the header's bottom.
        val stackedHeight = headerHeight + formHeight - headerOverlap
        val availableHeight = bottom - top - minBottom
        // Centres the stack in the space above the navigation bar, without going above the status
        // bar. For example, header 720, form 600, overlap 140 and available 1872 give (1872 −
        // 1180) / 2 + 580 = 926.
        val formTop = max(minTop, (availableHeight - stackedHeight) / 2 + headerHeight - headerOverlap)
        // The header ends overlap pixels below formTop: 926 + 140 − 720 = 346. If the result is
        // clamped to 0, the overlap grows instead.
        val headerTop = max(0, formTop + headerOverlap - headerHeight)
        header.layout(0, headerTop, width, headerTop + headerHeight)
        form.layout(horizontalPadding, formTop, width - horizontalPadding, formTop + formHeight)
    }

    private fun buildForm() {
        form.addView(label("Добро пожаловать!", R.style.TextAppearance_Torsarel_DialogTitle).apply {
            gravity = Gravity.CENTER
            setTextColor(color(R.color.primary))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        })

        form.addView(sectionLabel("Уже есть аккаунт?").apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(18); bottomMargin = dp(8) }
        })
        form.addView(actionButton("Войти через логин/пароль", onLoginPassword))

        form.addView(sectionLabel("Новый пользователь?").apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(16); bottomMargin = dp(8) }
        })
        form.addView(createRegisterButton())
    }

    /**
     * While loading, the button is disabled, dimmed and blanked, and the spinner is shown centred
     * over it. Passing false restores the label, which must match the text in
     * createRegisterButton.
     */
    fun setRegistrationLoading(loading: Boolean) {
        val button = registerButton ?: return
        val spinner = registerSpinner ?: return
        button.isEnabled = !loading
        button.text = if (loading) "" else "Зарегистрироваться"
        button.alpha = if (loading) 0.72f else 1f
        spinner.visibility = if (loading) VISIBLE else GONE
    }

    /**
     * The button and spinner share a 46 dp FrameLayout, and the spinner, added second, draws
     * centred over the button.
     */
    private fun createRegisterButton(): View {
        registerButton = actionButton("Зарегистрироваться", onRegister)
        registerSpinner = ProgressBar(context).apply {
            isIndeterminate = true
            indeterminateDrawable?.setTint(color(R.color.text_on_accent))
            visibility = GONE
            layoutParams = LayoutParams(dp(28), dp(28), Gravity.CENTER)
        }
        return FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(46)
            )
            addView(registerButton)
            addView(registerSpinner)
        }
    }

    private fun sectionLabel(text: String): TextView =
        label(text, R.style.TextAppearance_Torsarel_Body_Secondary).apply {
            gravity = Gravity.CENTER
        }

    private fun actionButton(text: String, onClick: () -> Unit): Button =
        Button(context).apply {
            this.text = text
            isAllCaps = false
            setTextAppearance(R.style.TextAppearance_Torsarel_Button)
            background = rounded(color(R.color.primary), dp(14))
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(46)
            )
        }

    private fun label(text: String, textAppearance: Int): TextView =
        TextView(context).apply {
            this.text = text
            setTextAppearance(textAppearance)
        }

    /**
     * A stroke, when one is given, is always 1 dp wide; the form card passes a stroke colour and
     * the buttons do not.
     */
    private fun rounded(color: Int, radius: Int, strokeColor: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius.toFloat()
            if (strokeColor != null) {
                setStroke(dp(1), strokeColor)
            }
        }

    private fun color(id: Int): Int = context.resources.getColor(id, context.theme)

    /**
     * The result is truncated toward zero, so at density 1.5, 1 dp gives 1 px and 14 dp gives 21
     * px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Looks up the platform status bar dimension by name. getIdentifier returns 0 when it is
     * absent, and then no top inset is reserved.
     */
    private fun statusBarHeight(): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Same lookup for the navigation bar, whose height onLayout keeps clear below the form.
     */
    private fun navigationBarHeight(): Int {
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }
}
