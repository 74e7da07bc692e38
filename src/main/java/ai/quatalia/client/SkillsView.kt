package ai.quatalia.client

/** `/skills`'s two groups: `learned` is null when the response had no `own` group. */
class SkillsView(val learned: List<Skill>?, val builtIn: List<Skill>)
