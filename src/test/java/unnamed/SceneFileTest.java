package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SceneFileTest {

    /**
     * The index next to the mesh file (same name, .xml: pairs of name and node id) names the
     * nodes; models of one file share its nodes, and a name missing from the index finds none.
     */
    @Test
    public void nodesAreFoundByTheNamesOfTheIndex() {
        SceneFile file = new SceneFile("/m3g/t.mesh");
        assertEquals(new Integer(3), file.indexByName.get("table1"));
        assertEquals(new Integer(7), file.indexByName.get("arm"));

        Object arm = new M3GModel("/m3g/t.mesh", "arm").getData();
        assertNotNull(arm);
        // Two models of one file and one name give the identical node object.
        assertSame(arm, new M3GModel("/m3g/t.mesh", "arm").getData());
        assertNotSame(arm, new M3GModel("/m3g/t.mesh", "table1").getData());
        // crystal is not in this file's index, so its model has no node and getData gives null.
        assertNull(new M3GModel("/m3g/t.mesh", "crystal").getData());
    }
}
