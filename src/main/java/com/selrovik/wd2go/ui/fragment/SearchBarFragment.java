/*
 * Runs a search bar with a back button, a text field and a voice button, and passes searches to
 * the host MyDeviceActivity. A query starts from the keyboard's search action or from a speech
 * recognition result, and both paths call startQuery only with non-empty text. The field shows a
 * search icon only while it is empty. onCreateView finds the views, and init, called from
 * onActivityCreated, attaches listeners to any it found.
 */
package com.selrovik.wd2go.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;

public class SearchBarFragment extends Fragment implements View.OnClickListener{
    
    /**
     * Host activity set by init; the click, editor and voice handlers call it.
     */
    private MyDeviceActivity activity;
    private static final String TAG = Log.getTag(SearchBarFragment.class);
    private EditText mSearchText;
    private ImageView speak;

    
    private View backIcon;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the three views found here are the ones init wires up.
        View view = inflater.inflate(R.layout.search_bar_fragment, null);
        backIcon = view.findViewById(R.id.back_layout);
        mSearchText = (EditText) view.findViewById(R.id.search_title);
        speak = (ImageView) view.findViewById(R.id.speak);
        return view;
    }
    

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);       
       // The host must be a MyDeviceActivity, or this cast throws ClassCastException.
       init((MyDeviceActivity)getActivity());
        
    }
    
    
     
    
    /**
     * Each view is null-checked, so missing layout views are skipped; the host's initSearchView
     * runs last.
     */
    public void init(MyDeviceActivity activity) {
        this.activity = activity;
        
        if (backIcon != null) {
            backIcon.setOnClickListener(this);
        }
        
        if(speak != null ) {
            speak.setOnClickListener(this); 
        }
        if (mSearchText != null) {
            initEditText();
        }
        
        if (activity != null) {
            activity.initSearchView();
        }
        
    }
    
  private void initEditText() {
    // Starts with the search icon, matching an empty field.
    mSearchText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_search), null, null, null);
    mSearchText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            
        }
        
        @Override
        public void afterTextChanged(Editable editable) {
            // Typing removes the icon; clearing the field back to length 0 restores it and sets
            // the hint to an empty string.
            if (editable.length() > 0) {
                mSearchText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                mSearchText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_search), null, null,
                        null);
                setHintTitle("");
            }           
        }
        
    });
    
    mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key always submits. DONE and IME_NULL also submit where
                // isKindleDevice returns true. True is returned even when nothing is submitted, so
                // the action is always consumed.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH || (isKindleDevice() && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)))
                        && mSearchText != null && mSearchText.getEditableText() != null) {                                    
                    // Text that StringUtils.isEmpty rejects is not sent as a query.
                    if (!StringUtils.isEmpty(mSearchText.getEditableText()
                            .toString())){                        
                        activity.startQuery(mSearchText.getEditableText().toString());
                    }
                }
                return true;
        }
    });
    
    mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Gaining focus shows the keyboard; losing focus does nothing here, and
            // hiddenInputMethod does the hiding.
            showInputMethod(hasFocus);
        }
    });
  }
  
  private void showInputMethod(boolean isShow) {
      if (isShow) {
          InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
      } 
  }
  
  public void hiddenInputMethod() {
      // Any exception, such as when getCurrentFocus returns null, is caught and logged.
      try {
          InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);   
          if (imm.isActive() && activity != null) {        
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);    
           }       
      } catch(Exception e) {
          Log.e(TAG, "hiddenInputMethod exception", e);
      }
  }
  
  public void showInput() {
      if (mSearchText != null) {
          // Focus fires the focus listener, which brings up the keyboard.
          mSearchText.requestFocus();          
      }
  }
  
  public void setHintTitle(String title) {
      if (mSearchText != null) {
          mSearchText.setHint(title);
      }
  }
  
  public void setTitle(String title) {
      if (mSearchText != null) {
          mSearchText.setText(title);
      }
  }
  
  public void cleanTitle() {
      if (mSearchText != null) {
          // Emptying the text makes the watcher restore the search icon and clear the hint.
          mSearchText.setText("");
      }
  }

   /* (non-Javadoc)
    * @see android.view.View.OnClickListener#onClick(android.view.View)
    */
   @Override
   public void onClick(View v) {
       try {
           int id = v.getId();
           
           // Back closes the host's search view, then hides the keyboard.
           if (id == R.id.back_layout) {
               if (activity != null) {
                   activity.closeSearchView();
                   hiddenInputMethod();
               }
           } else if (id == R.id.speak) {
               // Starts free-form speech recognition with an empty prompt; onActivityResult
               // handles the reply under REQUEST_VOICE_SEARCH. If no activity can handle the
               // intent, the exception is caught and logged.
               Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
               intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
               intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "");
               startActivityForResult(intent, GlobalConstant.MDActivity.REQUEST_VOICE_SEARCH);
           }
       } catch (Exception e) {
           Log.e(TAG, "onClick exception " + e.getMessage());
       }
   }
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       // Only a successful result with data is used. Its first recognized string is placed in the
       // field, which updates the icon through the watcher, and it is queried if non-empty.
       if (requestCode == GlobalConstant.MDActivity.REQUEST_VOICE_SEARCH && resultCode == Activity.RESULT_OK && data != null) {
           ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
           if (results != null && !results.isEmpty()) {
               String text = results.get(0);
               setTitle(text);
               if (activity != null && !StringUtils.isEmpty(text)) {
                   activity.startQuery(text);
               }
           }
       }
   }

   /**
    * Checks the device model string; any exception leaves the result false.
    */
   private boolean isKindleDevice() {
       boolean isKindle = false;
       try {
           String model = Build.MODEL;
           if (model.contains("Kindle")) {
               isKindle = true;
           }
       } catch(Exception e) {
           
       }
       return isKindle;
   }
}
