package ai.quatalia.client

/** Orders notices by `createdMs`, oldest first. */
class CreatedMsComparator : Comparator<Presentation.Notice> {
    /**
     * Equal createdMs values compare as 0, so a stable sort keeps their input order.
     */
    override fun compare(a: Presentation.Notice, b: Presentation.Notice): Int =
        compareValues(a.createdMs, b.createdMs)
}
