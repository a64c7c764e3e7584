/*
 * Shows a feedback form with name, email and text fields. FormValidator checks each field when it
 * loses focus, and checks all of them again on submit. When every field passes, name and email are
 * saved to the default shared preferences, which refill them on each resume. The form is then
 * posted with app and OS details to the "feedback" endpoint, and the text field is cleared once
 * the server answers. TextValidator is a TextWatcher that marks a field empty after each edit.
 */
package de.prilevia.app.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.garsavan.commonlibrary.MainActivity;
import de.garsavan.commonlibrary.components.Component;
import de.garsavan.commonlibrary.navigation.NavDrawerItem;
import de.prilevia.app.R;
import de.prilevia.app.SensorTestApplication;
import de.prilevia.app.network.SignedRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackComponent extends Component {
    /**
     * Called when a navigation item is clicked.
     */
    @Override
    public void onClick(MainActivity mainActivity, NavDrawerItem item, Bundle params) {
        // The fragment gets no arguments; the screen title comes from the navigation item.
        FeedbackFragment fragment = new FeedbackFragment();

        mainActivity.switchContent(fragment, item.getTitle());
    }

    public static class FeedbackFragment extends Fragment
    {
        /**
         * Created along with the fragment; the fields are registered with it in onViewCreated.
         */
        private FormValidator validator = new FormValidator();

        private EditText name;
        private EditText email;
        private EditText text;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_feedback, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            name = (EditText)view.findViewById(R.id.feedback_name);
            // Name and text use the required rule, which only checks for non-empty text.
            validator.add(name, getString(R.string.feedback_name_error));

            email = (EditText)view.findViewById(R.id.feedback_email);
            validator.add(email, getString(R.string.feedback_email_error), new FormValidator.Validator() {
                @Override
                public boolean validate(CharSequence value) {
                    return !TextUtils.isEmpty(value) && Patterns.EMAIL_ADDRESS.matcher(value).matches();
                }
            });

            text = (EditText)view.findViewById(R.id.feedback_text);
            validator.add(text, getString(R.string.feedback_text_error));

            Button button = (Button)view.findViewById(R.id.feedback_submit);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClick();
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // A missing preference gives null, which empties the field; each resume replaces typed
            // name and email with the saved values.
            name.setText(sp.getString("feedback_name", null));
            email.setText(sp.getString("feedback_email", null));
        }

        public void onButtonClick()
        {
            // validate marks every failing field with its error, so the user sees all problems at
            // once.
            if(validator.validate())
            {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Saved before sending, so the values are kept even if the request fails.
                sp.edit()
                        .putString("feedback_name", name.getText().toString())
                        .putString("feedback_email", email.getText().toString())
                        .apply();

                // The answer may come after this fragment is detached, e.g. when the device is
                // turned, so it is shown through the application context.
                final Context context = getActivity().getApplicationContext();
                // Each value is URL encoded, so an "&" in the feedback becomes "%26" and cannot
                // split the form body.
                SensorTestApplication.addToRequestQueue(new SignedRequest(Request.Method.POST,"feedback", "lang="
                        + SensorTestApplication.getLanguage(), "name="+Uri.encode(name.getText().toString())+
                        "&email="+Uri.encode(email.getText().toString())+"&feedback="+Uri.encode(text.getText().toString()) +
                        "&app_os=android&app_os_version="+Uri.encode(Build.VERSION.RELEASE)+"&app_version="+Uri.encode("1.2.1"), null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Toast.makeText(context, context.getString(R.string.feedback_submitted), Toast.LENGTH_SHORT).show();
                        text.setText(null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, context.getString(R.string.api_error, error.getMessage()),
                                Toast.LENGTH_SHORT).show();
                        error.printStackTrace();
                    }
                }));
            }
        }
    }

    public static class FormValidator implements View.OnFocusChangeListener
    {
        /**
         * Keyed by the field itself; adding a field twice replaces its entry, and HashMap gives no
         * fixed order for checks.
         */
        private Map<EditText, FieldEntry> fields = new HashMap<>();

        /**
         * One shared non-empty rule used by every field added without its own validator.
         */
        private Validator requiredValidator = new Validator() {
            @Override
            public boolean validate(CharSequence value) {
                return !TextUtils.isEmpty(value);
            }
        };

        public void add(EditText editText, CharSequence errorMessage)
        {
            // Replaces any focus listener the field had, so this validator becomes its only one.
            editText.setOnFocusChangeListener(this);
            fields.put(editText, new FieldEntry(errorMessage, requiredValidator));
        }

        public void add(EditText editText, CharSequence errorMessage, Validator validator)
        {
            editText.setOnFocusChangeListener(this);
            fields.put(editText, new FieldEntry(errorMessage, validator));
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // Checked only when focus is lost; gaining focus leaves any shown error.
            if(v instanceof EditText && !hasFocus) {
                EditText editText = (EditText)v;

                FieldEntry entry = fields.get(editText);

                // Fields not registered with this validator are ignored.
                if(entry != null)
                {
                    if(!entry.validator.validate(editText.getText()))
                    {
                        editText.setError(entry.errorMessage);
                    }
                    else
                    {
                        editText.setError(null);
                    }
                }
            }
        }

        public boolean validate()
        {
            // The loop does not stop at the first failure, so every invalid field gets its error
            // and every valid field has its error cleared.
            boolean status = true;

            for(Map.Entry<EditText, FieldEntry> entry : fields.entrySet())
            {
                if(!entry.getValue().validator.validate(entry.getKey().getText()))
                {
                    entry.getKey().setError(entry.getValue().errorMessage);
                    status = false;
                }
                else
                {
                    entry.getKey().setError(null);
                }
            }

            return status;
        }

        public interface Validator
        {
            boolean validate(CharSequence value);
        }

        /**
         * Pairs a field's error text with the rule that decides it.
         */
        private class FieldEntry
        {
            private CharSequence errorMessage;
            private Validator validator;

            public FieldEntry(CharSequence errorMessage, Validator validator)
            {
                this.errorMessage = errorMessage;
                this.validator = validator;
            }
        }
    }

    public static class TextValidator implements TextWatcher
    {
        private EditText editText;
        private CharSequence error;

        public TextValidator(EditText editText, CharSequence error)
        {
            this.editText = editText;
            this.error = error;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, so the error appears as soon as the field is emptied and
            // clears on the next typed character.
            if(validate(editText, s)) {
                editText.setError(null);
            }
            else {
                editText.setError(error);
            }
        }

        public boolean validate(EditText editText, CharSequence s)
        {
            // Non-empty text is the only rule here.
            return !TextUtils.isEmpty(s);
        }
    }
}
