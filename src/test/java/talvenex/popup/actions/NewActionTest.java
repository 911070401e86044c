/*
 * These tests drive NewAction once per case through RunNewAction.main against .bpel files at
 * Windows-style paths, then read back what the run left on disk. Each test writes or clears its
 * own input first and then checks one of these: the rewritten process, the three generated partner
 * files, or the log text. Several tests share the log file at LOG, and one test briefly puts a
 * directory in its place.
 */
package talvenex.popup.actions;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

// Runs in surefire's working directory, where run()'s Windows paths are file names.
class NewActionTest {

    private static final Path LOG = Path.of("c:\\bpelplugin.log");

    @Test
    void addsEachReferenceOnceAfterTheFirstMarker() throws Exception {
        Path bpel = Path.of("C:\\Eclipse_ePP_AF\\Refs\\order.bpel");
        // The input uses \r\n endings, but the expected text below has only \n, so the assertion
        // also checks how line endings come out after the rewrite.
        Files.writeString(bpel, "<process>\r\n<import namespace=\"a\"/>\r\n<import namespace=\"b\"/>\r\n"
                + "<partnerLink name=\"x\"/>\r\n<partnerLink name=\"y\"/>\r\n</process>\r\n");

        // RunNewAction turns this argument into the selection text L/Refs/order.bpel.
        RunNewAction.main(new String[] {"Refs/order.bpel"});

        String emailImport = "   <import namespace=\"http://components.framework.portal.example/\" location=\"Partners/eMailWSService/eMailWS.wsdl\" importType=\"http://schemas.xmlsoap.org/wsdl/\"/>\n";
        String emailLink = "    <partnerLink name=\"WS_SendEmail\" xmlns:tns=\"http://enterprise.netbeans.org/bpel/eMailWSWrapper\" partnerLinkType=\"tns:eMailWSLinkType\" partnerRole=\"eMailWSRole\"/>\n";
        // The e-mail import goes in only after the first import, and the partner link only after
        // the first partnerLink, so each reference appears exactly once.
        assertEquals("<process>\n<import namespace=\"a\"/>\n" + emailImport + "<import namespace=\"b\"/>\n"
                + "<partnerLink name=\"x\"/>\n" + emailLink + "<partnerLink name=\"y\"/>\n</process>\n",
                Files.readString(bpel));
        assertFalse(Files.exists(Path.of("C:\\Eclipse_ePP_AF\\Refs\\temp.bpel")));
    }

    @Test
    void writesThreeWellFormedPartnerFilesAndLogsThem() throws Exception {
        String dir = "C:\\Eclipse_ePP_AF\\Parts\\Partners\\eMailWSService\\";
        String[] names = {"eMailWS_xsd_1.xsd", "eMailWS.wsdl", "eMailWSWrapper.wsdl"};
        for (String name : names) {
            // Deleting the files first means a successful parse below can only come from files
            // written by this run.
            Files.deleteIfExists(Path.of(dir + name));
        }

        RunNewAction.main(new String[] {"Parts/order.bpel"});

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder parser = factory.newDocumentBuilder();
        for (String name : names) {
            // parse throws on malformed XML, which fails the test.
            parser.parse(Path.of(dir + name).toFile());
        }
        // The expected log messages run together with no separator, in the order XSD, WSDL,
        // wrapper.
        assertTrue(Files.readString(LOG).contains("Create XSDCreate WSDLCreate WSDL Wrapper"));
    }

    @Test
    void leavesAProcessWithoutMarkersAsItWas() throws Exception {
        Path bpel = Path.of("C:\\Eclipse_ePP_AF\\Plain\\order.bpel");
        String text = "<process>\n<sequence/>\n</process>\n";
        Files.writeString(bpel, text);

        RunNewAction.main(new String[] {"Plain/order.bpel"});

        // With no marker lines, the text must stay identical, including its \n endings.
        assertEquals(text, Files.readString(bpel));
    }

    @Test
    void logsTheErrorWhenThePartnerFolderCannotBeMade() throws Exception {
        RunNewAction.main(new String[] {"Gone/missing/order.bpel"});

        assertFalse(Files.exists(Path.of("C:\\Eclipse_ePP_AF\\Gone/missing\\Partners\\eMailWSService\\eMailWS_xsd_1.xsd")));
        String log = Files.readString(LOG);
        assertTrue(log.contains("Create partner Link :  false"));
        assertTrue(log.contains("Error on File"));
    }

    @Test
    void carriesOnWhenTheLogCannotBeCreated() throws Exception {
        Files.deleteIfExists(LOG);
        // A directory at the log's path makes opening the log for writing fail, and the test only
        // requires that no exception escapes.
        Files.createDirectory(LOG);
        try {
            assertDoesNotThrow(() -> RunNewAction.main(new String[] {"NoLog/order.bpel"}));
        } finally {
            Files.delete(LOG);
        }
    }
}
