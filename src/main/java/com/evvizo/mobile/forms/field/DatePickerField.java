/*
 * Lets the user pick a single date in a DatePickerDialog, opened by tapping a text view, and holds
 * the choice in dateSet. getData and setData convert dateSet to and from the ISO 8601 format in
 * Constants. updateDate shows the date in a month-name format and clears any error. buildView must
 * run before setData, applyAssetCatalog or setError, because they use the views it finds, and
 * validate needs the catalog stored by applyAssetCatalog.
 */
package com.evvizo.mobile.forms.field;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.assets.DynamicFormAssetCatalog;
import com.evvizo.jingitcore.model.flow.DynamicFormSchemaModel;
import com.evvizo.jingitcore.model.flow.FormDataField;
import com.evvizo.mobile.Constants;
import com.evvizo.mobile.FontLoaderSingleton;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePickerField implements FormDataField {
    private String LOGTAG = DatePickerField.class.getSimpleName();

    /**
     * Used only for the displayed text; the stored value goes through the ISO format instead. As a
     * static SimpleDateFormat, it is shared by all instances.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MMMM d, yyyy");

    private DynamicFormSchemaModel jsonModel;
    /**
     * Null means no date has been chosen, and getData then returns null.
     */
    private Date dateSet;
    private TextView dateText;
    private TextView errorView;
    private boolean required;
    private DatePickerDialog datePickerDialog;

    private DynamicFormAssetCatalog assetCatalog;

    public DatePickerField(DynamicFormSchemaModel jsonModel, boolean required) {
        this.jsonModel = jsonModel;
        this.required = required;
    }

    @Override
    public final Object getData() {
        return dateSet == null? null : Constants.ISO_8601_DATE_FORMAT.format(dateSet);
    }

    @Override
    public final void setData(Object data) {
        String dateString = (String)data;
        Date dateObject = null;
        // Null, empty and unparseable strings all leave the field empty; a parse failure is
        // logged, not thrown.
        if (dateString != null && !dateString.isEmpty()) {
            try {
                dateObject = Constants.ISO_8601_DATE_FORMAT.parse(dateString);
            } catch (ParseException e) {
                CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Invalid date returned from the server. Setting date to null");
            }
        }
        dateSet = dateObject;
        // Refreshes the text and clears any error, so setting data also removes a required-field
        // message that is being shown.
        updateDate();
    }

    @Override
    public final boolean validate() {
        boolean isValid = true;
        if (required) {
            String errorMessage = null;
            if (!required) {
                // no need to check if it's not required

            } else {
                // Check that result text is valid
                String currentFieldText = dateText.getText().toString();
                // Validity is judged from the displayed text rather than from dateSet; updateDate
                // keeps the two in step by writing an empty string when dateSet is null.
                if (currentFieldText == null || "".equals(currentFieldText)) {
                    isValid = false;
                }

                if (!isValid) {
                    // The message comes from the asset catalog, so applyAssetCatalog must already
                    // have run.
                    errorMessage = assetCatalog.getFieldError(jsonModel.getKey(), DynamicFormAssetCatalog.ERROR_REQUIRED);
                    setError(errorMessage);
                    CrashlyticsHelper.log(Log.WARN, LOGTAG, "A required checkbox was not selected");
                }
            }
        }
        return isValid;
    }

    @Override
    public final String getKey() {
        return jsonModel.getKey();
    }

    @Override
    public final View buildView(final Activity aActivity, ViewGroup aParent) {
        LayoutInflater inflater = aActivity.getLayoutInflater();
        View parentView = inflater.inflate(2130968637, aParent, false);

        dateText = (TextView) parentView.findViewById(2131624112);
        errorView = (TextView) parentView.findViewById(2131624113);

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The calendar starts at the current date when nothing has been chosen and at the
                // chosen date otherwise, so the dialog opens on that day.
                final Calendar cal = new GregorianCalendar();
                if (dateSet != null) {
                    cal.setTime(dateSet);
                }
                datePickerDialog = new DatePickerDialog(aActivity, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picker's month is zero-based, as GregorianCalendar's constructor
                        // expects, so it is passed through unchanged; the resulting time is
                        // midnight in the default time zone.
                        GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                        dateSet = calendar.getTime();
                        updateDate();
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show();
            }
        });

        dateText.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Light());

        return parentView;
    }

    @Override
    public final void applyAssetCatalog(DynamicFormAssetCatalog assetCatalog) {
        this.assetCatalog = assetCatalog;
        dateText.setHint(assetCatalog.getFieldName(jsonModel.getKey()));
    }

    @Override
    public final void setError(String error) {
        errorView.setError(error);
    }

    @Override
    public final View getView() {
        // Returns only the date text, not the whole layout that buildView returned.
        return dateText;
    }

    private void updateDate() {
        if (dateSet != null) {
            dateText.setText(DATE_FORMAT.format(dateSet));
        } else {
            dateText.setText("");
        }
        // Any change of date, including clearing it, also removes the shown error.
        setError(null);
    }
}
