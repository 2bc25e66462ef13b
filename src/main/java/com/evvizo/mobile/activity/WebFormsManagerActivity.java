/*
 * Manages a user-editable list of form launchers stored as one delimited preference string.
 * onCreate parses that string into DynamicFormInfo objects in listItems, which FormManagerAdapter
 * shows directly. Saving appends a validated entry, a long press deletes one after confirmation,
 * and each change rewrites the whole preference through saveCurrentListItems. A tap builds a URL
 * from the entry's id and starts either the native form screen or the flow screen with request
 * code 99. onActivityResult turns an error result from either screen into a toast.
 */
package com.evvizo.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvizo.jingitcore.networking.UrlConnectionManager;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.EvvizoApplication;
import com.evvizo.mobile.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple activity which allows one to create, delete from, and save "dynamic form" launcher item. The current mechanism
 * is that the user simply enters a name, form id, and can determine whether the form is a flow form via a
 * checkbox. This data is entered into their preferences for accessing from other areas of the project. Only empty and
 * duplicate entries are rejected, meaning the item that is being dealt with here is quite raw.
 * 
 * 
 */
public class WebFormsManagerActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ListView listView;
    private Button saveButton;
    /**
     * Backs the adapter by reference, so changing it and then calling notifyDataSetChanged updates
     * the list view; it is also the source written to preferences.
     */
    private List<DynamicFormInfo> listItems;
    private FormManagerAdapter adapter;

    private TextView nameInput;
    private TextView idInput;

    private CheckBox flowCb;

    /**
     * Initializes view and grabs existing previously entered values from AppPreferences, if any.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_forms_manager);

        listView = (ListView) findViewById(R.id.list_view);
        saveButton = (Button) findViewById(R.id.save_button);
        nameInput = (TextView) findViewById(R.id.form_name_input);
        idInput = (TextView) findViewById(R.id.form_id_input);
        flowCb = (CheckBox) findViewById(R.id.is_flow_check_box);

        final String dynamicFormsPref = AppPreferences.getAppPreferences().getManagedDynamicFormsData();
        final List<DynamicFormInfo> mListItems = new ArrayList<DynamicFormInfo>();

        // The stored format is name|id|flag entries joined by ';', e.g. "Pay|12|true;Info|34"
        // yields a flow named Pay and a non-flow named Info.
        if (dynamicFormsPref != null && dynamicFormsPref.length() > 0) {
            for (final String formItem : dynamicFormsPref.split(";")) {
                // The '|' is escaped because split takes a regex, in which a bare '|' matches the
                // empty string and would split between every character.
                final String[] fields = formItem.split("\\|");

                // Entries without a flow flag are not flows.
                if (fields.length == 2) {
                    final String name = fields[0];
                    final String id = fields[1];
                    mListItems.add(new DynamicFormInfo(name, id, false));
                } else if (fields.length == 3) {
                    final String name = fields[0];
                    final String id = fields[1];
                    final String isFlow = fields[2];
                    // Boolean.valueOf yields true only for "true" in any letter case, so any other
                    // flag text reads as not a flow.
                    mListItems.add(new DynamicFormInfo(name, id, Boolean.valueOf(isFlow)));
                }
            }
        }

        listItems = mListItems;

        adapter = new FormManagerAdapter(WebFormsManagerActivity.this, listItems);
        listView.setAdapter(adapter);

        saveButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // no-op.
            }
        };

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // The position was captured when the dialog opened; the bounds check keeps a stale
                // position from throwing if the list has shrunk since.
                if (position < listItems.size()) {
                    listItems.remove(position);
                    adapter.notifyDataSetChanged();
                    // The deletion is written to preferences at once, so it persists without
                    // pressing save.
                    saveCurrentListItems();
                }
            }
        };

        // The dialog only asks for confirmation; the removal happens in okListener.
        Dialog dialog = new AlertDialog.Builder(WebFormsManagerActivity.this)
                .setPositiveButton(R.string.ok, okListener)
                .setNegativeButton(R.string.cancel, cancelListener)
                .setMessage(R.string.dynamic_form_delete_msg).create();
        dialog.show();

        // Returning true consumes the long press, so the regular item click is not also delivered.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position indexes listItems directly because the adapter shows that same list in the
        // same order.
        DynamicFormInfo item = listItems.get(position);
        Uri baseUri;
        String dynamicFormId = item.getId();
        if (!item.isFlow()) {
            // A non-flow id is appended as one path segment to the absolute form base, e.g. id
            // "abc" gives <form base>/abc.
            Uri.Builder uriBuilder = UrlConnectionManager.getAbsoluteUri(
                    EvvizoApplication.getContext().getString(
                            R.string.FormDynamicBase), false).buildUpon();
            final String discreetName = dynamicFormId;
            uriBuilder.appendPath(discreetName);
            baseUri = uriBuilder.build();
            final Intent dynamicFormIntent = NativeDynamicFormActivity
                    .newIntent(WebFormsManagerActivity.this, baseUri.toString());
            // onActivityResult matches the 99 request code to report errors from either screen.
            startActivityForResult(dynamicFormIntent, 99);
        } else {
            Uri.Builder uriBuilder = UrlConnectionManager.getAbsoluteUri(
                    EvvizoApplication.getContext().getString(
                            R.string.FlowBaseAddress), false).buildUpon();
            final String discreetName = dynamicFormId;
            // A flow id gets an extra "start" segment, e.g. id "abc" gives <flow base>/abc/start.
            uriBuilder.appendPath(discreetName).appendPath("start");
            baseUri = uriBuilder.build();
            final Intent flowIntent = FlowActivity.newIntent(
                    WebFormsManagerActivity.this, baseUri.toString());
            startActivityForResult(flowIntent, 99);
        }

    }

    /**
     * Shows the error message of a failed dynamic form load.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result code 1 equals Activity.RESULT_FIRST_USER; only this pairing is treated as a
        // failed load whose message is in the "intent.key.error.message" extra.
        if (requestCode == 99 && resultCode == 1) {
            final String msg = data
                    .getStringExtra("intent.key.error.message");
            Toast.makeText(WebFormsManagerActivity.this, msg, Toast.LENGTH_LONG).show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case (R.id.save_button): {
                final String name = nameInput.getText().toString();
                final String id = idInput.getText().toString();
                final boolean isFlow = flowCb.isChecked();
                DynamicFormInfo itemToAdd;

                // getText().toString() does not return null, so in practice only the length and
                // separator checks reject input. Blank entries, and entries containing '|' or ';',
                // are ignored without a message.
                if (name != null && id != null && name.length() > 0 && id.length() > 0
                        && !name.contains("|") && !name.contains(";")
                        && !id.contains("|") && !id.contains(";")) {
                    itemToAdd = new DynamicFormInfo(name, id, isFlow);
                    // contains uses DynamicFormInfo.equals, so a duplicate has the same name, id
                    // and flow flag; the same name and id with the other flag is added as a new
                    // entry.
                    if (!listItems.contains(itemToAdd)) {
                        listItems.add(itemToAdd);
                        adapter.notifyDataSetChanged();
                        saveCurrentListItems();
                    } else {
                        Toast.makeText(WebFormsManagerActivity.this,
                                R.string.dynamic_form_duplicate_entry, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Private helper method which acts to persist current set of managed dynamic forms when the set of items changes
     * (ie when there is a new entry or one is deleted).
     */
    private void saveCurrentListItems() {

        final AppPreferences prefs = AppPreferences.getAppPreferences();
        final List<DynamicFormInfo> mListItems = listItems;
        final StringBuilder sb = new StringBuilder();

        // An empty list skips the loop and stores the empty string, which onCreate reads as no
        // entries.
        if (mListItems != null && mListItems.size() > 0) {

            for (DynamicFormInfo itemToAdd : mListItems) {
                // Each entry becomes name|id|flag, with the flag written as "true" or "false" so
                // onCreate's valueOf reads it back; e.g. ("A","1",false) and ("B","2",true) build
                // "A|1|false;B|2|true;".
                sb.append(itemToAdd.getName() + "|" + itemToAdd.getId() + "|"
                        + itemToAdd.isFlow() + ";");
            }
            // Drops the trailing ';', which the size check above guarantees is present.
            sb.deleteCharAt(sb.length() - 1);
        }

        prefs.setManagedDynamicFormsData(sb.toString());
    }

    /**
     * POJO class for here native dynamic forms implementation.
     */
    private class DynamicFormInfo implements Serializable {

        private String name;
        private String id;
        private boolean isFlow;

        public DynamicFormInfo(String name, String id, boolean isFlow) {

            super();
            this.name = name;
            this.id = id;
            this.isFlow = isFlow;
        }

        public final String getName() {

            return name;
        }

        public final String getId() {

            return id;
        }

        public final boolean isFlow() {

            return isFlow;
        }

        @Override
        public String toString() {

            return "DynamicFormInfo [name=" + name + ", id=" + id + ", isFlow=" + isFlow + "]";
        }

        @Override
        public int hashCode() {

            final int prime = 31;
            int result = 1;
            // The enclosing activity's hash is mixed in so that hashCode agrees with equals, which
            // also compares outer instances.
            result = prime * result + getOuter().hashCode();
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
            result = prime * result + (isFlow ? 1231 : 1237);
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        /**
         * Equality over the outer instance, id, flow flag and name.
         */
        @Override
        public boolean equals(Object obj) {

            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DynamicFormInfo other = (DynamicFormInfo) obj;
            // Entries owned by different activity instances are never equal, even with identical
            // fields.
            if (!getOuter().equals(other.getOuter()))
                return false;
            if (id == null) {
                if (other.id != null)
                    return false;
            } else if (!id.equals(other.id))
                return false;
            if (isFlow != other.isFlow)
                return false;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            return true;
        }

        private WebFormsManagerActivity getOuter() {

            // Exposes the implicit enclosing instance so that equals can read it from the other
            // object.
            return WebFormsManagerActivity.this;
        }

    }

    /**
     * Adapter for ListView use here, using custom layout resource.
     */
    private final class FormManagerAdapter extends ArrayAdapter<DynamicFormInfo> {

        private Context ctx;

        public FormManagerAdapter(Context context, List<DynamicFormInfo> objects) {

            // The list is passed through, so the ArrayAdapter works on the activity's listItems
            // rather than on a copy.
            super(context, R.layout.list_item_form_manager, objects);
            ctx = context;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            View reusedView = convertView;
            // A recycled row already carries its ViewHolder as its tag, so the views are looked up
            // only when a row is first inflated.
            if (reusedView != null) {
                holder = (ViewHolder) reusedView.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater) ctx
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // attachToRoot is false because the ListView adds the returned row itself.
                reusedView = inflater.inflate(R.layout.list_item_form_manager, parent, false);
                holder = new ViewHolder();
                holder.setIdField((TextView) (reusedView.findViewById(R.id.id_field)));
                holder.setNameField((TextView) (reusedView.findViewById(R.id.name_field)));
                reusedView.setTag(holder);
            }

            DynamicFormInfo info = getItem(position);
            holder.getIdField().setText(info.getId());
            holder.getNameField().setText(
                    info.getName() + (info.isFlow() ? " - Flow" : ""));

            return reusedView;
        }

    }

    /**
     * View holder used by outer class.
     */
    private static final class ViewHolder {

        private TextView nameField;
        private TextView idField;

        public final TextView getNameField() {

            return nameField;
        }

        public final void setNameField(TextView nameField) {

            this.nameField = nameField;
        }

        public final TextView getIdField() {

            return idField;
        }

        public final void setIdField(TextView idField) {

            this.idField = idField;
        }

    }

}
