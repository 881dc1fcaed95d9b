/*
 * Checks SoapFault.parseSoapFault. A SharePoint fault body yields its fault code plus the error
 * string and code from the detail element, while a body with no Fault, or text that is not XML,
 * yields null.
 */
package com.evravex.spconnect3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoapFaultTest {

    @Test
    public void readsTheServerErrorOfAFailedCall() {
        String body = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Exception</faultstring>"
                + "<detail><errorstring xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">List does not exist.</errorstring>"
                + "<errorcode xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">0x82000006</errorcode></detail>"
                + "</soap:Fault></soap:Body></soap:Envelope>";
        SoapFault fault = SoapFault.parseSoapFault(body);
        assertEquals("soap:Server", fault.faultCode);
        // errorstring and errorcode sit inside detail, in the SharePoint SOAP namespace.
        assertEquals("List does not exist.", fault.errorString);
        assertEquals("0x82000006", fault.errorCode);
    }

    @Test
    public void answersNullForABodyThatIsNoFault() {
        assertNull(SoapFault.parseSoapFault("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body/></soap:Envelope>"));
        // Text that is not XML also gives null rather than an exception.
        assertNull(SoapFault.parseSoapFault("not xml"));
    }
}
