package com.evvizo.jingitcore.model.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvizo.jingitcore.assets.DynamicFormAssetCatalog;
import com.evvizo.mobile.forms.field.TextFormField;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The checks a form's schema sets on its text fields, first failure first, every field checked. */
@RunWith(RobolectricTestRunner.class)
public class DynamicFormValidatorTest {

    private static final Gson GSON = new Gson();
    /**
     * A started activity serves as the context each field builds its view against.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Error copy is keyed as field[error][check]. Each text is one word, so an assertion names the
     * check that failed.
     */
    private final DynamicFormAssetCatalog catalog = GSON.fromJson("{\"copy\":{"
            + "\"zip[error][required]\":\"required\",\"zip[error][minLength]\":\"short\","
            + "\"zip[error][maxLength]\":\"long\",\"zip[error][pattern]\":\"digits\","
            + "\"routing[error][checksum]\":\"checksum\"}}", DynamicFormAssetCatalog.class);
    /**
     * zip is listed as required, and its min and max length are both 5, so only five characters
     * pass both length checks. routing has no checks in the schema.
     */
    private final DynamicFormSchemaModel schema = GSON.fromJson("{\"type\":\"object\",\"required\":[\"zip\"],"
            + "\"properties\":{\"zip\":{\"type\":\"string\",\"minLength\":5,\"maxLength\":5,\"pattern\":\"[0-9]{5}\"},"
            + "\"routing\":{\"type\":\"string\"}}}", DynamicFormSchemaModel.class);

    /**
     * Takes the shared property model, sets its key, and marks the field required when the schema
     * lists the key. Then it builds the view and applies the catalog.
     */
    private TextFormField field(final String key, final String options) {
        final DynamicFormSchemaModel model = schema.getAllProperties().get(key);
        model.setKey(key);
        final TextFormField field = new TextFormField(model, GSON.fromJson(options, JSONModelOptionsField.class),
                schema.getRequiredAttributes().contains(key));
        field.buildView(activity, new LinearLayout(activity));
        field.applyAssetCatalog(catalog);
        return field;
    }

    /**
     * The error sits on the field's TextView; null means the field passed.
     */
    private static String error(final FormDataField<?> field) {
        final CharSequence error = ((TextView) field.getView()).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void eachFieldShowsItsFirstFailingCheckUntilAllPass() {
        final TextFormField zip = field("zip", "{\"inputType\":\"number\"}");
        final TextFormField routing = field("routing",
                "{\"inputType\":\"number\",\"checksum\":\"routingTransitNumber\"}");
        final List<FormDataField> fields = Arrays.asList(zip, routing);
        final DynamicFormValidator validator = new DynamicFormValidator(fields);

        // zip is still empty, so its first failure is required. 123456789 fails the routing
        // checksum that the options ask for, so a single validate reports both fields.
        routing.setData("123456789");
        assertFalse(validator.validate());
        assertEquals("required", error(zip));
        assertEquals("checksum", error(routing));

        // 12a fails minLength before its letter can fail the pattern, so each field reports only
        // its first failing check.
        zip.setData("12a");
        assertFalse(validator.validate());
        assertEquals("short", error(zip));
        // Six digits pass minLength and fail maxLength.
        zip.setData("123456");
        assertFalse(validator.validate());
        assertEquals("long", error(zip));
        // Five characters pass both lengths, but the letter fails the pattern.
        zip.setData("12a45");
        assertFalse(validator.validate());
        assertEquals("digits", error(zip));

        // Once both fields pass, validate returns true and the earlier errors are cleared.
        zip.setData("55401");
        routing.setData("111000025");
        assertTrue(validator.validate());
        assertNull(error(zip));
        assertNull(error(routing));

        // A field that the form's options leave out has no checksum to pass.
        final TextFormField plain = field("routing", "null");
        plain.setData("12345");
        assertTrue(new DynamicFormValidator(Arrays.<FormDataField>asList(plain)).validate());
    }
}
