/*
 * Reads brain and model choices with BrainView.from and checks the words built from them, then
 * checks BrainProvider titles and lines for several provider ids. Test data covers duplicate,
 * malformed and blank entries to show what is dropped or filled in.
 */
package ai.quatalia.client

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class BrainTest {
    @Test
    fun `which brain and model answer is read`() {
        val view = BrainView.from(json("""{"brain": "codex", "model": "gpt-5.5", "effort": "xhigh", "models": [
            {"id": "gpt-5.5", "name": " GPT-5.5 ", "efforts": ["low", "High", "xhigh", "low", 3]},
            {"id": "gpt-5.5", "name": "Again"}, {"id": "-bad"}, {"id": "o3", "about": "   "}]}"""))!!
        // The line is the trimmed model name, a dot, and the effort's words, with "xhigh" shown as
        // "Extra high".
        assertEquals("GPT-5.5 · Extra high", view.line)
        // The repeated id and the id starting with a dash are dropped.
        assertEquals(listOf("gpt-5.5", "o3"), view.models.map { it.id })
        // "High" in mixed case, the second "low" and the number 3 are all dropped from the
        // efforts.
        assertEquals(listOf("low", "xhigh"), view.chosen?.efforts)
        // With no name the id stands in its place, and the blank about becomes null.
        assertEquals(BrainModel("o3", "o3", null, emptyList()), view.models[1])
        // A model not in the list is shown by its id.
        assertEquals("o4 · Medium", view.copy(model = "o4", effort = "medium").line)
        // An unknown brain reads as "key".
        assertEquals("key", BrainView.from(json("""{"brain": "robot", "model": "m1"}"""))!!.brain)
        // A model id with a space makes the whole view null.
        assertNull(BrainView.from(json("""{"brain": "codex", "model": "bad model"}""")))
        assertEquals("Low", BrainView.effortName("low"))
    }

    @Test
    fun `the providers' titles and lines`() {
        fun provider(id: String, baseUrl: String? = null) = BrainProvider(id, id, true, false, false, null, baseUrl)
        assertEquals("Codex", provider("codex").title)
        assertEquals("Local", provider("local").title)
        assertEquals("API key", provider("openrouter").title)
        assertEquals("Pro or Max, or an Anthropic key", provider("claude").line)
        assertEquals("API key · pay as you go", provider("openrouter").line)
        assertEquals("runs offline", provider("local").line)
        assertEquals("gpu.example · runs offline", provider("local", "http://www.GPU.example:11434/v1").line)
    }
}
