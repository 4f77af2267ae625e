/*
 * Shows a four-digit PIN keypad whose mode comes from the "purpose" argument: 1 sets a new PIN by
 * asking for it twice, 2 checks the stored PIN and then switches to mode 1, and 3 checks the
 * stored PIN to unlock. The keypad buttons rewrite the text field, and a TextWatcher on that field
 * does all of the checking once the field holds four characters. The PIN is kept under "pass" in
 * the "locks" SharedPreferences. Success is announced by posting the string "passsucces" on the
 * default EventBus. After a new PIN is saved, any locked items passed in the arguments go to the
 * poottukafiles activity, and a reminder alert closes the dialog.
 */
package app.subtitles.download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.poottukafiles;

import core.common.ViewInflater;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class PinLockDialog extends DialogFragment implements View.OnClickListener {
  /**
   * Holds the first of the two entries in mode 1. While it is empty, the next four digits are
   * taken as the first entry.
   */
  public String firstPin = "";
  public EditText pinInput;
  public SharedPreferences prefs;
  /**
   * Read from the arguments in onViewCreated. It is switched from 2 to 1 once the current PIN
   * matches, so the same watcher then runs the new-PIN flow.
   */
  public int purpose=1;
  public TextView messageView;
  @Override

  public void onClick(View view) {
    // Each tap rebuilds the whole text and writes it back at the end of this method, which fires
    // the TextWatcher set up in onViewCreated.
    String text = pinInput.getText().toString();

    switch (view.getId()) {
      case R.id.button1:
        // ViewInflater.concatPair combines the current text with the tapped digit, and every digit
        // button uses the same call.
        text=ViewInflater.concatPair(text,"1");
        break;
      case R.id.button2:
        text=ViewInflater.concatPair(text,"2");
        break;

      case R.id.button3:
        text=ViewInflater.concatPair(text,"3");
        break;

      case R.id.button4:
        text=ViewInflater.concatPair(text,"4");
        break;

      case R.id.button5:
        text=ViewInflater.concatPair(text,"5");
        break;

      case R.id.button6:
        text=ViewInflater.concatPair(text,"6");
        break;
      case R.id.button7:
        text=ViewInflater.concatPair(text,"7");
        break;

      case R.id.button8:
        text=ViewInflater.concatPair(text,"8");
        break;
      case R.id.button9:
        text=ViewInflater.concatPair(text,"9");
        break;
      case R.id.button0:
        text=ViewInflater.concatPair(text,"0");
        break;
      case R.id.img_back:
        // A one-character text and an empty text both become an empty string, so substring never
        // gets a negative end.
        if(text.length()>1){

          text=text.substring(0,text.length()-1);
        }
        else {
          text="";
        }
        break;

      default:
        break;
    }

    pinInput.setText(text);

  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Opened here so prefs is ready before any keypad tap reaches the watcher.
    prefs = getContext().getSharedPreferences("locks", Context.MODE_PRIVATE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.layout_num_lock, container);

    return view;
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // getArguments() must be non-null by now. A missing "purpose" key falls back to mode 1.
    purpose=getArguments().getInt("purpose",1);

    messageView=(TextView) view.findViewById(R.id.txt_msg);

    if(purpose==3){

      messageView.setText(R.string.enterpass);
    }
    else if(purpose==2){

      messageView.setText(R.string.entercurrpass);


    }
    else {

      // Mode 1, and any value other than 2 or 3, puts its prompt in the dialog title instead of
      // the message view.
      getDialog().setTitle(R.string.setpin);

    }

    (view.findViewById(R.id.img_back)).setOnClickListener(this);
    pinInput = view.findViewById(R.id.txt_title);

    // With no key listener the field cannot be typed into, so only the keypad buttons change it.
    pinInput.setKeyListener(null);
    pinInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Nothing happens until the text is exactly four characters. The setText("") calls made
        // here re-enter this method with length zero and so do nothing.
        if (s.length() == 4) {

         if(purpose==2){

            if(prefs.getString("pass","").equals(s.toString())){

              // Mode 1 is entered with firstPin still empty, so the next four digits count as the
              // first new-PIN entry.
              purpose=1;
              pinInput.setText("");
              messageView.setText(R.string.enternewpass);



            }
            else {

              Toast.makeText(getContext(),R.string.notmatch,Toast.LENGTH_LONG).show();
              pinInput.setText("");
            }

          }
          else if(purpose==3){

           if(prefs.getString("pass","").equals(s.toString())){

               // The success event and dismiss run 500 ms later, with the matching digits still
               // shown. Both are skipped if the host activity is null or finishing by then.
               new Handler().postDelayed(new Runnable() {
                 @Override public void run() {
                   try {

                     if (getActivity() != null && !getActivity().isFinishing()) {
                       EventBus.getDefault().post("passsucces");
                       getDialog().dismiss();
                     }
                   }
                   catch (Exception e){

                     e.printStackTrace();
                   }

                 }
               },500);
            }
            else {

              Toast.makeText(getContext(),R.string.notmatch,Toast.LENGTH_LONG).show();
              pinInput.setText("");
            }
          }
          else if(purpose==1) {

            // A match with the stored first entry completes mode 1. The PIN is saved with apply(),
            // which writes to disk asynchronously, and firstPin is reset.
            if (firstPin.equals(s.toString())) {
              prefs.edit().putString("pass", s.toString()).apply();
              firstPin = "";


              try {

           // Locked items passed as a serializable list are forwarded, with operation 679, to
           // poottukafiles. A null or empty list starts nothing. Any failure is only printed, so
           // the success event below is still posted.
           ArrayList lckitms = (ArrayList) getArguments().getSerializable("lckitms");

           if (lckitms != null && lckitms.size() > 0) {

             Context context =getContext();

             try {
               Bundle bundle = new Bundle();

               bundle.putSerializable("lckitms", lckitms);
               bundle.putInt("oprtn", 679);
               Intent intent = new Intent();
               intent.setClass(context, poottukafiles.class);
               intent.putExtras(bundle);
               context.startActivity(intent);

             } catch (Exception e) {

               e.printStackTrace();
             }
           }
         }
         catch(Exception e){

           e.printStackTrace();
         }
           // The reminder alert cannot be cancelled, so only its OK button, through
           // PinDialogClickListener, dismisses this dialog.
           EventBus.getDefault().post("passsucces");
              Context context=getContext();
              new AlertDialog.Builder(context)
                      .setTitle(R.string.remberpin)
                      .setMessage(R.string.writepass)
                      .setCancelable(false)
                      .setPositiveButton(android.R.string.ok, new PinDialogClickListener(PinLockDialog.this))
                      .show();
            }

            else if(firstPin.length() == 4) {

              // A second entry that differs from firstPin restarts mode 1 from the first entry.
              Toast.makeText(getContext(),R.string.notmatch,Toast.LENGTH_LONG).show();

              firstPin = "";
              pinInput.setText("");
              messageView.setText(R.string.setpin);


            }
            else {

                // The first entry is stored in firstPin after 500 ms, with the four digits shown
                // meanwhile, and the field is then cleared for the second entry. For example, 1234
                // then 1234 saves the PIN, while 1234 then 4321 restarts.
                new Handler().postDelayed(new Runnable() {
                  @Override public void run() {
                    try {


                      if (getActivity() != null && !getActivity().isFinishing()) {

                        firstPin = s.toString();
                        pinInput.setText("");
                        messageView.setText(R.string.reenter);


                      }
                    }
                    catch (Exception e){

                      e.printStackTrace();
                    }

                  }
                },500);
            }

          }

        }

      }
    });

    ((Button) view.findViewById(R.id.button0)).setOnClickListener(this);
    ((Button) view.findViewById(R.id.button1)).setOnClickListener(this);
    ((Button) view.findViewById(R.id.button2)).setOnClickListener(this);
    ((Button) view.findViewById(R.id.button3)).setOnClickListener(this);
    ((Button) view.findViewById(R.id.button4)).setOnClickListener(this);
    ((Button) view.findViewById(R.id.button5)).setOnClickListener(this);
    ((Button) view.findViewById(R.id.button6)).setOnClickListener(this);
    ((Button) view.findViewById(R.id.button7)).setOnClickListener(this);
    ((Button) view.findViewById(R.id.button8)).setOnClickListener(this);
    ((Button) view.findViewById(R.id.button9)).setOnClickListener(this);
  }

}
