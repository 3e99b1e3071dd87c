package dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import uz.myid.android.sdk.R

/** Tells where the document number is found and offers to scan an ID card or a passport instead. */
class SerialNumberHelpDialogFragment : DialogFragment() {

    interface Listener {
        /** Scan of an ID card. */
        fun onScanIdCard()

        /** Scan of a passport. */
        fun onScanPassport()
    }

    /**
     * Not saved with the fragment: after recreation it is null, and the buttons only dismiss.
     */
    var listener: Listener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.myid_serial_number_help_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.myidHelpScanIdCard).setOnClickListener {
            // The dialog is dismissed before the listener runs, so whatever the listener opens is
            // not shown under the dialog.
            dismiss()
            listener?.onScanIdCard()
        }
        view.findViewById<TextView>(R.id.myidHelpScanPassport).setOnClickListener {
            dismiss()
            listener?.onScanPassport()
        }
    }
}
