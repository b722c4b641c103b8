/*
 * Three plain enum cases with no data or behaviour attached.
 */
package unnamed

enum StatementSource:
	case Parser, Prompt, StructuredInput
