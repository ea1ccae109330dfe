package com.evdazo.android.parser.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEnvironment;
import com.evdazo.MclFunctionParams;
import com.evdazo.MclVariable;
import com.evdazo.android.parser.service.SPSElementDto;
import com.evdazo.android.parser.service.SPSParser;
import com.evdazo.android.parser.service.SPSParserRepository;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class XmlSPSParserTest {

    /**
     * Three items, which select and next visit in document order.
     */
    private static final String LIST = "<list><item id=\"1\"><name>one</name></item>"
            + "<item id=\"2\"><name>two</name></item><item id=\"3\"><name>three</name></item></list>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        MclEngineProxy.Reset();
    }

    /** The script variable the engine hands an instruction for "&name". */
    private static MclVariable variable(String name) {
        return new MclFunctionParams("SPS", "&" + name).GetParamAsIMclVariable(1);
    }

    private static Map<String, MclVariable> reads(String... pathAndVariable) {
        Map<String, MclVariable> map = new LinkedHashMap<>();
        // Arguments come in pairs, an XPath then a variable name. LinkedHashMap keeps them in the
        // order given, and an odd count throws at the last path.
        for (int i = 0; i < pathAndVariable.length; i += 2) {
            map.put(pathAndVariable[i], variable(pathAndVariable[i + 1]));
        }
        return map;
    }

    /** Parsers are kept by name in the repository, as the parser's instructions keep them. */
    private static SPSParser stored(String name, SPSParser parser) {
        // Returns what the repository hands back, so the test works on the parser found by name.
        SPSParserRepository.getInstance().add(name, parser);
        return SPSParserRepository.getInstance().get(name);
    }

    @Test
    public void fileIsParsedAndXPathsAreReadIntoVariables() throws Exception {
        File file = folder.newFile("config.xml");
        Files.write(file.toPath(), "<config version=\"4\"><name>Agent</name><empty/></config>".getBytes(StandardCharsets.UTF_8));
        MclEnvironment env = new MclEnvironment();

        stored("CFG", new XmlSPSParser(file)).get(reads("/config/name", "NAME", "/config/@version", "VER",
                "/config/empty", "EMPTY"), env);

        assertEquals(0, env.GetErrorCode());
        assertEquals("Agent", env.GetVariableValue("NAME"));
        assertEquals("4", env.GetVariableValue("VER"));
        // An empty element reads as "" without an error code, unlike a path that matches nothing.
        assertEquals("", env.GetVariableValue("EMPTY"));
    }

    @Test
    public void stringIsParsedAndSelectAndNextWalkTheNodeList() {
        SPSParser parser = stored("LIST", new XmlSPSParser(LIST));
        MclEnvironment env = new MclEnvironment();

        SPSParser items = parser.select("/list/item");
        List<String> seen = new ArrayList<>();
        // do/while because select already stands on the first node: get reads item 1 before next
        // is called. next returns false after the last item.
        do {
            items.get(reads("name", "N", "@id", "ID"), env);
            seen.add(env.GetVariableValue("ID") + "=" + env.GetVariableValue("N"));
        } while (items.next());
        assertEquals(Arrays.asList("1=one", "2=two", "3=three"), seen);

        parser.getObject("/list/item[@id='2']", reads("name", "SECOND"), env);
        assertEquals("two", env.GetVariableValue("SECOND"));
        // A selection that matches nothing gives null, not an empty list.
        assertNull(parser.select("/list/none"));
        assertEquals("one", parser.getValue("name"));
        assertEquals(0, env.GetErrorCode());
    }

    @Test
    public void nodesAndAttributesAreAddedAndSavedToAFileAndAVariable() throws Exception {
        SPSParser parser = stored("NEW", new XmlSPSParser("order", "1.0", "UTF-8", Collections.<String, String>emptyMap()));

        parser.add("/order", "customer", 'C');
        // 'A' adds an attribute and 'C' a child element, so qty ends up as @qty on line and sku as
        // its child.
        parser.addObject("/order", "line", Arrays.asList(new SPSElementDto("qty", 'A', "3"),
                new SPSElementDto("sku", 'C', "X-1")));
        parser.add("/order/customer", "ref", 'A');
        parser.setValue(Collections.singletonList(new SPSElementDto("/order/customer", null, "ACME")));
        File out = new File(folder.getRoot(), "out/order.xml");
        // The out directory does not exist yet, so saveTo has to create it.
        parser.saveTo(out);
        parser.saveTo(variable("XML"));

        MclEnvironment env = new MclEnvironment();
        // The file and the variable are both parsed again and must read back the same values.
        for (SPSParser saved : new SPSParser[]{new XmlSPSParser(out),
                new XmlSPSParser(env.GetVariableValue("XML"))}) {
            saved.get(reads("/order/customer", "C", "/order/customer/@ref", "R", "/order/line/@qty", "Q",
                    "/order/line/sku", "S"), env);
            assertEquals(0, env.GetErrorCode());
            assertEquals("ACME", env.GetVariableValue("C"));
            // An attribute added without a value reads back as "".
            assertEquals("", env.GetVariableValue("R"));
            assertEquals("3", env.GetVariableValue("Q"));
            assertEquals("X-1", env.GetVariableValue("S"));
        }
    }

    @Test
    public void inASelectionAddAndSetValueTakeTheCurrentNodeAsRootAsGetDoes() {
        SPSParser parser = new XmlSPSParser(LIST);
        SPSParser items = parser.select("/list/item");
        // One next moves to the second item, so the changes below apply there and not to item 1.
        assertTrue(items.next());

        items.add("/name", "seen", 'A');
        items.setValue(Collections.singletonList(new SPSElementDto("/name", null, "deux")));

        MclEnvironment env = new MclEnvironment();
        items.get(reads("/name", "CURRENT"), env);
        // The parent parser sees the change made through the selection, so both work on one
        // document.
        parser.get(reads("/list/item[2]/name/@seen", "SEEN", "/list/item[1]/name", "FIRST"), env);
        assertEquals(0, env.GetErrorCode());
        assertEquals("deux", env.GetVariableValue("CURRENT"));
        assertEquals("", env.GetVariableValue("SEEN"));
        assertEquals("one", env.GetVariableValue("FIRST"));
    }

    @Test
    public void namespacesOfANewDocumentAndOfAParsedOneAreUsable() {
        Map<String, String> namespaces = Collections.singletonMap("inv", "urn:inventory");
        // A new document accepts null for its version and encoding.
        SPSParser created = new XmlSPSParser("inv:stock", null, null, namespaces);
        created.add("/inv:stock", "inv:count", 'C');
        created.setValue(Collections.singletonList(new SPSElementDto("/inv:stock/inv:count", null, "12")));
        created.saveTo(variable("NS"));
        String xml = new MclEnvironment().GetVariableValue("NS");
        assertTrue(xml, xml.contains("xmlns:inv=\"urn:inventory\""));

        // A parsed document's prefixes are bound through the NAMESPACE property, under any name.
        SPSParser parsed = new XmlSPSParser(xml);
        parsed.setProperty("NAMESPACE", "s", "urn:inventory");
        MclEnvironment env = new MclEnvironment();
        parsed.get(reads("/s:stock/s:count", "COUNT"), env);
        assertEquals(0, env.GetErrorCode());
        assertEquals("12", env.GetVariableValue("COUNT"));
        assertEquals("12", parsed.getValue("s:count"));
    }

    @Test
    public void anUnmatchedXPathSetsTheEngineErrorAndAMalformedOneThrows() {
        SPSParser parser = new XmlSPSParser(LIST);
        // MISSING is set first, so the test can see an unmatched path reset it to "".
        MclEnvironment.SetVariableValue("MISSING", "old");
        MclEnvironment env = new MclEnvironment();

        parser.get(reads("/list/nothing", "MISSING", "/list/item/name", "FIRST"), env);

        // The unmatched path sets error code 1, but FIRST, which comes after it, is still read.
        assertEquals(1, env.GetErrorCode());
        assertEquals("", env.GetVariableValue("MISSING"));
        assertEquals("one", env.GetVariableValue("FIRST"));
        try {
            // A malformed XPath throws instead of setting the error code.
            parser.get(reads("/list/[", "BAD"), new MclEnvironment());
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot execute XPath expression"));
        }
    }

    @Test
    public void eachThreadKeepsItsOwnParsers() throws Exception {
        SPSParserRepository.getInstance().add("MINE", new XmlSPSParser(LIST));
        SPSParser[] other = new SPSParser[1];
        Thread thread = new Thread(() -> other[0] = SPSParserRepository.getInstance().get("MINE"));
        thread.start();
        thread.join();

        // Looked up from another thread, the parser is not found, because the repository keeps
        // parsers per thread.
        assertNull(other[0]);
        SPSParserRepository.getInstance().remove("MINE");
        assertNull(SPSParserRepository.getInstance().get("MINE"));
    }
}
