/*
 * Shows a dialog that asks the user to pick a document type, either ID card or passport. The whole
 * view is built in code as a vertical LinearLayout holding a title, the ID card row, a gray
 * divider and the passport row. Click handlers are attached in onViewCreated. Each handler reports
 * the choice to the optional listener and then closes the dialog, so one tap yields at most one
 * callback.
 */
package app.document

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import app.device.LayoutParamsFactory
import app.util.createStyledTextView
import app.util.dpToPx
import app.util.setBackgroundRes
import uz.myid.android.sdk.R

internal class DocTypeDialogFragment : DialogFragment() {
    /**
     * A plain field, so it is not restored when the system recreates the fragment; MyIdDocument
     * sets it again on the restored dialog.
     */
    var listener: DocTypeListener? = null

    /**
     * Exactly one of these methods is called per tap, just before the dialog is dismissed.
     */
    internal interface DocTypeListener {
        fun onIdCardSelected()
        fun onPassportSelected()
    }

    /**
     * With no listener set, the tap still closes the dialog. dismissAllowingStateLoss avoids the
     * IllegalStateException that dismiss can throw once the host's state has been saved.
     */
    private fun handleIdCardClick(v: View) {
        listener?.onIdCardSelected()
        dismissAllowingStateLoss()
    }

    private fun handlePassportClick(view: View) {
        listener?.onPassportSelected()
        dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layout: LinearLayout = LinearLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            orientation = LinearLayout.VERTICAL
            // The 12 dp bottom padding leaves space under the last option, where the container's
            // background still shows.
            setPadding(0, 0, 0, requireContext().dpToPx(12))
            setBackgroundRes(R.drawable.myid_background_dialog)

            val title = requireContext().createStyledTextView().apply {
                layoutParams = LayoutParamsFactory.createLinearLayoutParams(this@DocTypeDialogFragment.requireContext())
                typeface = ResourcesCompat.getFont(context, R.font.myid_bold)
                gravity = Gravity.CENTER_VERTICAL
                val padding = requireContext().dpToPx(20)
                setPadding(padding, padding, padding, padding)
                text = getString(R.string.myid_select_doc_type)
                textSize = 18f
            }

            // A one-unit gray rule between the two options, inset 20 dp on the left and right so
            // it stops short of the dialog edges.
            val divider = View(requireContext()).apply {
                setBackgroundRes(R.color.myid_color_gray_200)
                layoutParams = LinearLayout.LayoutParams(
                    LayoutParamsFactory.toPixels(requireContext(), ViewGroup.LayoutParams.MATCH_PARENT),
                    LayoutParamsFactory.toPixels(requireContext(), 1)
                ).apply {
                    setMargins(
                        requireContext().dpToPx(20), requireContext().dpToPx(0),
                        requireContext().dpToPx(20), requireContext().dpToPx(0)
                    )
                }
            }

            // The order of the addView calls sets the top-to-bottom order on screen: title, ID
            // card, divider, passport.
            this.removeAllViews()
            addView(title)
            addView(idCardLabel)
            addView(divider)
            addView(passportLabel)
        }
        return layout
    }

    /**
     * Lazy, so it is created on its first access inside onCreateView and then cached for this
     * fragment instance. onViewCreated sets the click listener on that same view.
     */
    private val idCardLabel: TextView by lazy {
        requireContext().createStyledTextView().apply {
            layoutParams = LayoutParamsFactory.createLinearLayoutParams(this@DocTypeDialogFragment.requireContext())
            gravity = Gravity.CENTER_VERTICAL
            setPadding(
                requireContext().dpToPx(20), requireContext().dpToPx(16),
                requireContext().dpToPx(20), requireContext().dpToPx(16)
            )
            text = getString(R.string.myid_id_card)
        }
    }

    /**
     * Built like the ID card row but with the passport text. Neither row gets the bold font that
     * the title uses.
     */
    private val passportLabel: TextView by lazy {
        requireContext().createStyledTextView().apply {
            layoutParams = LayoutParamsFactory.createLinearLayoutParams(this@DocTypeDialogFragment.requireContext())
            gravity = Gravity.CENTER_VERTICAL
            setPadding(
                requireContext().dpToPx(20), requireContext().dpToPx(16),
                requireContext().dpToPx(20), requireContext().dpToPx(16)
            )
            text = getString(R.string.myid_passport)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A transparent window background lets the layout's own myid_background_dialog drawable
        // show instead of the default dialog frame.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The clicked view is passed through, but neither handler reads it.
        idCardLabel.setOnClickListener {
            handleIdCardClick(it)
        }
        passportLabel.setOnClickListener {
            handlePassportClick(it)
        }
    }
}
