/*
 * Runs SDK setup in onCreate with default options and empty properties. It then reads a string
 * variable with default blue and runs a code-block test that has only a baseline. Last, it sets a
 * user id, a user data attribute and a number attribute, printing each result.
 */
package com.example.sample;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeManager;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.AttributeType;

import java.util.Properties;

/** A sample app's Activity: sets the SDK up in onCreate and makes a few of its public calls. */
public class SampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApptimizeManager sdk = Apptimize.setup(this, "sample-app-key", new ApptimizeOptions(), new Properties());

        String color = sdk.getVariableValue(new ApptimizeVar<String>("buttonColor", "string", "blue", null));
        System.out.println("variable buttonColor: " + color);

        Apptimize.runTest("checkoutFlow", new ApptimizeTest() {
            @Override
            public void baseline() {
                System.out.println("code-block test checkoutFlow: baseline ran");
            }
        });

        // SampleAppTest asserts that getManager reports this exact id afterwards, so changing it
        // breaks that test.
        sdk.setUserId("user-42");
        System.out.println("user id: " + sdk.getUserId());
        sdk.setEventProperty(AttributeType.USER_DATA, "plan", "pro");
        System.out.println("user data attributes: " + sdk.getEventProperties(AttributeType.USER_DATA));
        sdk.addNumberAttribute("purchases", 1);
        System.out.println("metric purchases added; tests known: " + sdk.getTestInfos().keySet());
    }
}
