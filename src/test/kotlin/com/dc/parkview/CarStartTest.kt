/*
 * Tests how the session opens. SafetyScreen comes first and asks whether the car is parked,
 * mentioning location permission. "No" shows the park-first message. Granting permission removes
 * the mention on the next template read. "Yes" pushes BrowserScreen. A second test checks that the
 * service's host validator rejects a package it does not know.
 */
package com.dc.parkview

import androidx.car.app.HostInfo
import androidx.car.app.model.MessageTemplate
import com.dc.parkview.car.BrowserScreen
import com.dc.parkview.car.ParkCarAppService
import com.dc.parkview.car.SafetyScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarStartTest {
    @Test
    fun sessionAsksIfParkedThenOpensTheBrowser() {
        val car = Car().start()
        assertTrue(car.top is SafetyScreen)
        val t = car.template as MessageTemplate
        assertEquals("क्या गाड़ी पार्क है?", text(t.title))
        assertTrue(text(t.message).contains("लोकेशन permission"))

        car.press("नहीं")
        assertTrue(text((car.template as MessageTemplate).message).contains("पहले गाड़ी सुरक्षित जगह पार्क करें"))

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        // No button is pressed here. The permission is granted directly and the template is simply
        // built again through Car.template.
        assertFalse(text((car.template as MessageTemplate).message).contains("permission"))

        car.press("हाँ, पार्क है")
        assertTrue(car.top is BrowserScreen)
    }

    @Test
    fun onlyKnownCarHostsMayBind() {
        val validator = Robolectric.setupService(ParkCarAppService::class.java).createHostValidator()
        // The HostInfo gives the package name and uid that the validator checks.
        assertFalse(validator.isValidHost(HostInfo("com.example.other", 10123)))
    }
}
