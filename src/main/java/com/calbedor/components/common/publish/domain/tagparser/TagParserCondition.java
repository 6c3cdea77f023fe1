/*
 * Decides whether a template tag's body is rendered by comparing a condition value with one or
 * more reference values. parse resolves CONDITION and REFERENCE through getCondition and
 * getReference, where a literal is used as is, an "@" prefix goes through getTagObjAttribute and a
 * "#" prefix reads an attribute of the upper host. getOperator then picks an Operator from a
 * static map keyed by OPERATOR, plus a ",INT" or ",FLOAT" suffix taken from TYPE. parse may swap
 * the two values, tries each "~"-separated reference until one matches, and applies NOT. On
 * success it parses the tag item's children; otherwise it returns null. The operator instances are
 * configured once in initOperators and then shared by every parse, and getBeanInfo caches the
 * attribute descriptor in a static field.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

import java.util.HashMap;
import java.util.List;

/**
 * 该标签执行条件翻译，只有当条件翻译后是正确才会继续执行标签体的内容
 */
public class TagParserCondition extends TemplateQuoteBaseTagParser {

    /**
     * Strategy base: compare gets the resolved condition as the first argument and a single
     * reference piece as the second, already swapped when REVERSE is set.
     */
    public abstract static class Operator {
        abstract boolean compare(String attrValue, String referValue);
    }

    // ==
    private static class OperatorEqual extends Operator {
        @Override
        boolean compare(String attrValue, String referValue) {
            // A null condition equals only a null reference.
            if (attrValue == null)
                return (referValue == null);
            boolean bool = attrValue.equalsIgnoreCase(referValue);
            if (bool)
                return true;
            // true/false 也分别与 1/0 视为相等
            String mappedValue;
            // Example: condition "TRUE" against reference "1" maps to "1" and matches. The mapping
            // is one-way, so condition "1" against the default reference "true" returns false
            // unless REVERSE swaps them.
            if (attrValue.equalsIgnoreCase("true")) {
                mappedValue = "1";
            } else if (attrValue.equalsIgnoreCase("false")) {
                mappedValue = "0";
            } else {
                return bool;
            }
            return mappedValue.equalsIgnoreCase(referValue);
        }
    }

    // =
    private static class OperatorEqualCase extends Operator {
        /**
         * Case-sensitive variant used for "=" and "equal", so "Abc" does not equal "abc" here,
         * while it does under "==".
         */
        boolean compare(String left, String right) {
            if (left == null)
                return (right == null);
            return left.equals(right);
        }
    }

    /**
     * Base for the ordering operators; m_iCompareType decides whether both sides are parsed as int
     * or float or compared as strings, and initOperators sets it once per map entry.
     */
    private abstract static class OperatorNumber extends Operator {
        static final int TYPE_INT = 0;

        static final int TYPE_FLOAT = 1;

        static final int TYPE_STRING = 2;

        int m_iCompareType = TYPE_STRING;

        void setType(int type) {
            m_iCompareType = type;
        }

        @Override
        boolean compare(String left, String right) {
            // A null condition never satisfies an ordering comparison, whatever the type.
            if (left == null)
                return false;
            switch (m_iCompareType) {
                case TYPE_INT:
                    // A non-numeric value on either side makes Integer.parseInt throw
                    // NumberFormatException, and nothing in this class catches it, so it leaves
                    // parse.
                    return compareInt(Integer.parseInt(left), Integer.parseInt(right));
                case TYPE_FLOAT:
                    // Float.parseFloat also accepts forms such as "1e3" or " 2.5 ", because it
                    // trims surrounding whitespace.
                    return compareFloat(Float.parseFloat(left), Float.parseFloat(right));
                default:
                    // The string fallback compares lexicographically by character, so under "<"
                    // without TYPE, "10" counts as less than "9".
                    return compareString(left, right);
            }

        }

        abstract boolean compareInt(int left, int right);

        abstract boolean compareFloat(float left, float right);

        abstract boolean compareString(String left, String right);
    }

    // <
    private static class OperatorLess extends OperatorNumber {
        /**
         * Each type hook applies the same relation. The <=, > and >= classes below follow the
         * identical pattern with only the operator changed.
         */
        boolean compareInt(int left, int right) {
            return (left < right);
        }

        boolean compareFloat(float left, float right) {
            return (left < right);
        }

        boolean compareString(String left, String right) {
            return (left.compareTo(right) < 0);
        }
    }

    // <=
    private static class OperatorLessEqual extends OperatorNumber {
        boolean compareInt(int left, int right) {
            return (left <= right);
        }

        boolean compareFloat(float left, float right) {
            return (left <= right);
        }

        boolean compareString(String left, String right) {
            return (left.compareTo(right) <= 0);
        }
    }

    // >
    private static class OperatorGreater extends OperatorNumber {
        boolean compareInt(int left, int right) {
            return (left > right);
        }

        boolean compareFloat(float left, float right) {
            return (left > right);
        }

        boolean compareString(String left, String right) {
            return (left.compareTo(right) > 0);
        }
    }

    // >=
    private static class OperatorGreaterEqual extends OperatorNumber {
        boolean compareInt(int left, int right) {
            return (left >= right);
        }

        boolean compareFloat(float left, float right) {
            return (left >= right);
        }

        boolean compareString(String left, String right) {
            return (left.compareTo(right) >= 0);
        }
    }

    // Present
    private static class OperatorPresent extends Operator {
        /**
         * The reference is ignored. An empty string still counts as present, so this only tells a
         * missing attribute or a null lookup apart from any value.
         */
        boolean compare(String left, String right) {
            return (left != null);
        }
    }

    // Blank
    private static class OperatorBlank extends Operator {
        /**
         * Only null or a zero-length value is blank; a value of " " is not.
         */
        boolean compare(String left, String right) {
            return (left == null) || (left.length() <= 0);
        }
    }

    // Contain
    private static class OperatorContain extends Operator {
        /**
         * Case-sensitive substring test; a null on either side gives false instead of throwing.
         */
        boolean compare(String left, String right) {
            if ((left == null) || (right == null))
                return false;
            return (left.indexOf(right) >= 0);
        }
    }

    private static class OperatorStartsWith extends Operator {
        boolean compare(String left, String right) {
            if ((left == null) || (right == null))
                return false;
            return (left.startsWith(right));
        }
    }

    private static class OperatorEndsWith extends Operator {
        boolean compare(String left, String right) {
            if ((left == null) || (right == null))
                return false;
            return (left.endsWith(right));
        }
    }

    /**
     * String.matches needs the whole condition to match the regex: "abc" with "b" is false, while
     * "abc" with ".*b.*" is true. An invalid pattern throws PatternSyntaxException.
     */
    private static class OperatorMatch extends Operator {
        boolean compare(String left, String right) {
            if ((left == null) || (right == null))
                return false;
            return left.matches(right);
        }
    }

    private static class OperatorLength extends Operator {
        static final int LONGER_THAN = 0;

        static final int LONGER_OR_EQUAL = 1;

        static final int SHORTER_THAN = 2;

        static final int SHORTER_OR_EQUAL = 3;

        private int m_iCompareType = LONGER_THAN;

        boolean compare(String left, String right) {
            // Example with "L": condition "hello" has length 5 and reference "3" reads as 3, so 5
            // > 3 is true. Reference "abc" is not numeric and uses its length, also 3.
            int n_left = getConditionLength(left);
            int n_right = getReferenceLength(right);
            switch (m_iCompareType) {
                case LONGER_THAN:
                    return (n_left > n_right);
                case LONGER_OR_EQUAL:
                    return (n_left >= n_right);
                case SHORTER_THAN:
                    return (n_left < n_right);
                case SHORTER_OR_EQUAL:
                    return (n_left <= n_right);
                default:
                    return (n_left > n_right);
            }
        }

        private final int getConditionLength(String left) {
            if (left == null)
                return 0;
            return left.length();
        }

        /**
         * A reference of at most 10 characters that is all digits and has a positive value is read
         * as a number, otherwise its own length is used: "12" gives 12, "1a" gives 2, "00" gives 2
         * and "" gives 0.
         */
        private final int getReferenceLength(String right) {
            if (right == null)
                return 0;
            int len = right.length();
            if (len > 10)
                return len;

            int n_right = 0;
            for (int i = 0; i < len; i++) {
                int k = right.charAt(i) - '0';
                if ((k < 0) || (k > 9))
                    return len; // 如果不全部都是数字,认为是正常的字符串
                n_right = n_right * 10 + k;
            }
            if (n_right > 0)
                return n_right;
            // 如果全是0,肯定不正常
            return len;
        }

        int getCompareType() {
            return m_iCompareType;
        }

        void setCompareType(int type) {
            m_iCompareType = type;
        }
    }

    /**
     * Used when OPERATOR is missing or its key is not in the map, giving case-insensitive "=="
     * semantics with the true/false to 1/0 mapping.
     */
    private static final Operator s_defaultOperators = new OperatorEqual();

    /**
     * Raw map from operator key to shared Operator instance, filled once during class
     * initialisation and only read afterwards. Keys are case-sensitive, so "STARTSWITH" is not
     * found and falls back to "==".
     */
    private static final HashMap s_MapOperator = initOperators();

    private static final HashMap initOperators() {
        HashMap hmOpm = new HashMap();

        OperatorNumber int_op = null;
        OperatorNumber number_op = null;
        Operator op = null;

        // =
        op = new OperatorEqualCase();
        // Both labels share one case-sensitive instance.
        hmOpm.put("=", op);
        hmOpm.put("equal", op);

        // ==
        op = new OperatorEqual();
        hmOpm.put("==", op);

        // <
        int_op = new OperatorLess();
        // Each ordering operator gets three entries: ",INT", ",FLOAT" and the bare label with
        // string comparison. OPERATOR "<" with TYPE "int" becomes the key "<,INT" in getOperator.
        int_op.setType(OperatorNumber.TYPE_INT);
        hmOpm.put("<,INT", int_op);
        number_op = new OperatorLess();
        number_op.setType(OperatorNumber.TYPE_FLOAT);
        hmOpm.put("<,FLOAT", number_op);
        number_op = new OperatorLess();
        hmOpm.put("<", number_op);

        // <=
        int_op = new OperatorLessEqual();
        int_op.setType(OperatorNumber.TYPE_INT);
        hmOpm.put("<=,INT", int_op);
        number_op = new OperatorLessEqual();
        number_op.setType(OperatorNumber.TYPE_FLOAT);
        hmOpm.put("<=,FLOAT", number_op);
        number_op = new OperatorLessEqual();
        hmOpm.put("<=", number_op);

        // >
        int_op = new OperatorGreater();
        int_op.setType(OperatorNumber.TYPE_INT);
        hmOpm.put(">,INT", int_op);
        number_op = new OperatorGreater();
        number_op.setType(OperatorNumber.TYPE_FLOAT);
        hmOpm.put(">,FLOAT", number_op);
        number_op = new OperatorGreater();
        hmOpm.put(">", number_op);

        // >=
        int_op = new OperatorGreaterEqual();
        int_op.setType(OperatorNumber.TYPE_INT);
        hmOpm.put(">=,INT", int_op);
        number_op = new OperatorGreaterEqual();
        number_op.setType(OperatorNumber.TYPE_FLOAT);
        hmOpm.put(">=,FLOAT", number_op);
        number_op = new OperatorGreaterEqual();
        hmOpm.put(">=", number_op);

        // present
        op = new OperatorPresent();
        hmOpm.put("present", op);

        // blank
        op = new OperatorBlank();
        hmOpm.put("blank", op);

        // contain
        op = new OperatorContain();
        hmOpm.put("contain", op);

        // startsWith
        op = new OperatorStartsWith();
        hmOpm.put("startsWith", op);

        // endsWith
        op = new OperatorEndsWith();
        hmOpm.put("endsWith", op);

        // Match
        op = new OperatorMatch();
        hmOpm.put("match", op);

        // length Longer
        OperatorLength length_op = new OperatorLength();
        length_op.setCompareType(OperatorLength.LONGER_THAN);
        // "L" and "longer" share one instance; "L=" and "S=" have no word alias.
        hmOpm.put("L", length_op);
        hmOpm.put("longer", length_op);
        length_op = new OperatorLength();
        length_op.setCompareType(OperatorLength.LONGER_OR_EQUAL);
        hmOpm.put("L=", length_op);
        // length Shorter
        length_op = new OperatorLength();
        length_op.setCompareType(OperatorLength.SHORTER_THAN);
        hmOpm.put("S", length_op);
        hmOpm.put("shorter", length_op);
        length_op = new OperatorLength();
        length_op.setCompareType(OperatorLength.SHORTER_OR_EQUAL);
        hmOpm.put("S=", length_op);
        return hmOpm;
    }

    public TagParserCondition() {
        super();
    }

    /**
     * Filled on the first getBeanInfo call and returned unchanged after that.
     */
    private static TagBeanInfo s_TagBeanInfo = null;

    /**
     * The declared defaults agree with parse's behaviour: REFERENCE "true" matches getReference's
     * fallback, and OPERATOR "==" matches s_defaultOperators.
     */
    public TagBeanInfo getBeanInfo() {
        if (s_TagBeanInfo == null) {
            TagBeanInfo tbi = null;
            TagBeanAttrInfo tbai = null;
            tbi = new TagBeanInfo();
            tbi.setName("TRS_CONDITION");
            tbi.setDesc("TRS_CONDITION");
            tbi.setType(TagBeanInfo.BodyType.TAMPLATE);

            tbai = new TagBeanAttrInfo();
            tbai.setName("CONDITION");
            tbai.setDesc(I18NMessage.get(TagParserCondition.class, "TagParserCondition.label1", "执行条件属性(CONDITION)"));
            tbai.setRequired(true);
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("REFERENCE");
            tbai.setDesc(I18NMessage.get(TagParserCondition.class, "TagParserCondition.label2", "判断执行条件的参考值(REFERENCE)"));
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setDefaultValue("true");
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("OPERATOR");
            tbai.setDesc(I18NMessage.get(TagParserCondition.class, "TagParserCondition.label3", "比较运算符"));
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setEnumValue(new String[] {
                    "=", "equal", "==", "<", "<=", ">", ">=", "present", "blank", "contain", "startsWith", "endsWith", "match", "L", "L=", "S",
                    "S="
            });
            tbai.setDefaultValue("==");
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("REVERSE");
            tbai.setDesc(I18NMessage.get(TagParserCondition.class, "TagParserCondition.label4", "是否翻转变量值和参考值"));
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setEnumValue(new String[] {
                    "true", "false"
            });
            tbai.setDefaultValue("false");
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("TYPE");
            tbai.setDesc(I18NMessage.get(TagParserCondition.class, "TagParserCondition.label5", "比较运算中数据类型(INT,FLOAT,STRING)"));
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setEnumValue(new String[] {
                    "INT", "FLOAT", "STRING"
            });
            tbai.setDefaultValue("false");
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("NOT");
            tbai.setDesc(I18NMessage.get(TagParserCondition.class, "TagParserCondition.label6","是否求反"));
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setEnumValue(new String[] {
                    "true", "false"
            });
            // NOT declares no default here; parse reads it with false as the default.
            tbi.addAttrInfo(tbai);

            s_TagBeanInfo = tbi;
        }
        return s_TagBeanInfo;
    }

    /**
     * The tag item is taken from the context in parse, so nothing is stored here.
     */
    public void setTagItem(TagItem tagItem) {
    }

    public TemplateQuote[] analyzeQuotes(IPublishFolder folder) throws WCMException {
        // do nothing here.
        return null;
    }

    /**
     * Returns the children's parsed output when the comparison holds and children exist, otherwise
     * null.
     */
    public String[] parse(PublishTagContext tempContext) throws WCMException {
        String ref = getReference(tempContext);
        String condition = getCondition(tempContext);
        Operator operator = getOperator(tempContext);
        // Both flags are read as booleans with false as the default when the attribute is absent.
        boolean bReverse = tempContext.getAttribute("REVERSE", false); // 是否交换条件值和参考值
        boolean bNot = tempContext.getAttribute("NOT", false);

        // The swap happens before splitting, so with REVERSE the resolved CONDITION value is the
        // one split on "~".
        if (bReverse) { // 是否需要翻转
            String t = ref;
            ref = condition;
            condition = t;
        }

        boolean match = false;
        // Example: REFERENCE "a~b~c", condition "b", operator "==": "a" fails, "b" matches, and
        // "c" is never tried. split drops trailing empty pieces, so "a~" yields only "a", while
        // "~a" yields "" and "a".
        if (ref != null) { // 用"~"分开的多个参考值，任一满足即可
            String[] _refs = ref.split("~");
            for (int i = 0; i < _refs.length; i++) {
                match = operator.compare(condition, _refs[i]);
                if (match)
                    break;
            }
        } else {
            // Reached only when the reference resolved to null, meaning an "@" or "#" lookup gave
            // null or REVERSE moved a null condition here.
            match = operator.compare(condition, ref);
        }

        // XOR with NOT: a match of false becomes true and true becomes false, and when NOT is
        // false the value is unchanged.
        match ^= bNot; // NOT 为真时结果取反
        // 如果成功则循环显示子节点内容，如果失败，则返回null
        if (match) { // 如果成功
            TagItem tagItem = tempContext.getTagItem();
            if (tagItem == null)
                throw new IllegalStateException("no tag on TagContext");

            List children = tagItem.getChildren();
            if (children != null) {
                // The children are parsed with the same context, so "@ROWNO" and similar lookups
                // inside the body see the same host.
                return TagParseHelper.parseItems(children, tempContext);
            }
        }

        // The same null covers both a failed condition and a matched tag that has no children.
        return null;
    }

    // 得到本标签的执行条件，如果以"@"开头，则表示引用堆栈上tag变量，如果以"#"表示引用上级记录变量
    private String getCondition(PublishTagContext tempContext) throws WCMException {
        String condition = tempContext.getAttribute("CONDITION");
        // A missing CONDITION stays null, which Present and Blank treat as absent and most
        // operators treat as a non-match.
        if (condition == null)
            return null;
        // The empty check comes before charAt(0), which would otherwise throw on "".
        if (condition.length() <= 0)
            return condition;
        if (condition.charAt(0) == '@') {
            return getTagObjAttribute(tempContext, condition.substring(1));
        } else if (condition.charAt(0) == '#') {
            // "#name" reads the attribute directly from the upper host's substance, without the
            // PAGE, SITE or PARENT scopes that "@" supports.
            return tempContext.getUpperHost().getSubstance().getAttributeValue(condition.substring(1));
        } else
            return condition;
    }

    // 得到本标签执行的参考值，如果以"@"开头，则表示引用堆栈上tag变量，如果以"#"表示引用上级记录变量
    private String getReference(PublishTagContext tempContext) throws WCMException {
        String reference = tempContext.getAttribute("REFERENCE");
        // A missing REFERENCE becomes "true", so a bare CONDITION is tested against "true", or
        // against "1" through "==".
        if (reference == null)
            return "true";
        if (reference.length() <= 0)
            return reference;
        if (reference.charAt(0) == '@') {
            return getTagObjAttribute(tempContext, reference.substring(1));
        } else if (reference.charAt(0) == '#') {
            return tempContext.getUpperHost().getSubstance().getAttributeValue(reference.substring(1));
        } else
            return reference;
    }

    // 得到堆栈上tag变量属性
    private String getTagObjAttribute(PublishTagContext tempContext, String attributePath) throws WCMException {

        // Special names are checked case-insensitively before any scope parsing. The yyyy-MM-dd
        // format sorts chronologically, so string ordering operators can compare dates.
        if ("System.NowDate".equalsIgnoreCase(attributePath))
            return CMyDateTime.now().toString("yyyy-MM-dd");

        if("ROWNO".equalsIgnoreCase(attributePath))
            return String.valueOf(tempContext.getSequenceNumber());

        if("TOTALSIZE".equalsIgnoreCase(attributePath))
            return String.valueOf(tempContext.getTagParser4List().getRecordSize());

        String attrType = null;

        // Only the first dot splits off a scope: "PAGE.PARENT.NAME" gives scope "PAGE" and the
        // remainder "PARENT.NAME" for getPageObjAttribute. A path with no dot, or with a leading
        // dot, reads from the upper host.
        int point = attributePath.indexOf('.');
        if (point >= 0) {
            attrType = attributePath.substring(0, point);
            attributePath = attributePath.substring(point + 1);
        }

        if (attrType == null || attrType.length() <= 0) {
            IPublishElement tagObj = tempContext.getUpperHost();
            return tagObj.getSubstance().getPropertyAsString(attributePath);
        } else if ("PAGE".equalsIgnoreCase(attrType)) {
            return getPageObjAttribute(tempContext.getPageContext(), attributePath);
        } else if ("SITE".equalsIgnoreCase(attrType)) {
            return tempContext.getRoot().getSubstance().getPropertyAsString(attributePath);
        } else if ("PARENT".equalsIgnoreCase(attrType)) {
            IPublishElement upperHostObj = tempContext.getUpperHost();
            // For a folder host, PARENT means the folder's parent; for any other element it means
            // the folder that contains it.
            IPublishFolder folderObj = (upperHostObj instanceof IPublishFolder ? ((IPublishFolder) upperHostObj)
                    .getParent() : upperHostObj.getFolder());
            return getFolderObjAttribute(folderObj, attributePath);
        } else
            throw new WCMException(I18NMessage.get(
                    TagParserCondition.class, "TagParserCondition.label7",
                    "错误的领域名称，只支持[PAGE,SITE,PARENT]"));
    }

    /**
     * Resolves the part after "PAGE." against the current page element, with the same one-dot
     * scope split and only SITE and PARENT allowed as a second scope.
     */
    private String getPageObjAttribute(PublishPageContext pageObj, String attributePath) throws WCMException {
        String attrType = null;

        int point = attributePath.indexOf('.');
        if (point >= 0) {
            attrType = attributePath.substring(0, point);
            attributePath = attributePath.substring(point + 1);
        }

        if (attrType == null || attrType.length() <= 0) {
            // 如果只是PAGE，则直接返回当前页面元素的属性
            IPublishElement pageObj2 = pageObj.getPageElement();
            return pageObj2.getSubstance().getPropertyAsString(attributePath);
        }
        // 支持PAGE.SITE,PAGE.PARENT等写法
        else if ("SITE".equalsIgnoreCase(attrType)) {
            return pageObj.getRoot().getSubstance().getPropertyAsString(attributePath);
        } else if ("PARENT".equalsIgnoreCase(attrType)) {
            IPublishElement pageObj1 = pageObj.getPageElement();
            IPublishFolder folderObj = (pageObj1 instanceof IPublishFolder ? ((IPublishFolder) pageObj1)
                    .getParent() : pageObj1.getFolder());
            return getFolderObjAttribute(folderObj, attributePath);
        } else
            throw new WCMException(I18NMessage.get(
                    TagParserCondition.class, "TagParserCondition.label8", "错误的领域名称，只支持[SITE,PARENT]"));
    }

    private String getFolderObjAttribute(IPublishFolder folderObj, String attributePath) throws WCMException {
        if (folderObj == null)
            throw new WCMException(I18NMessage.get(
                    TagParserCondition.class, "TagParserCondition.label9", "错误的使用场景，已经不存在父目录"));

        String attrType = null;

        int point = attributePath.indexOf('.');
        if (point >= 0) {
            attrType = attributePath.substring(0, point);
            attributePath = attributePath.substring(point + 1);
        }

        if (attrType == null || attrType.length() <= 0) {
            // 如果只是FOLDER，则直接返回当前Folder属性
            return folderObj.getSubstance().getPropertyAsString(attributePath);
        }
        // 只支持PARENT前缀，可逐级向上引用
        else if ("PARENT".equalsIgnoreCase(attrType)) {
            return getFolderObjAttribute(folderObj.getParent(), attributePath);
        } else
            throw new WCMException(I18NMessage.get(
                    TagParserCondition.class, "TagParserCondition.label10", "错误的领域名称，只支持[PARENT]"));
    }

    // 得到本标签执行的比较运算符
    private Operator getOperator(PublishTagContext tempContext) {
        String opLabel = tempContext.getAttribute("OPERATOR");
        // Without OPERATOR, TYPE is ignored and the default operator is used.
        if (opLabel == null)
            return s_defaultOperators;
        String opt = tempContext.getAttribute("TYPE");
        if (opt != null) {
            opt = opt.trim();
            if (opt.length() > 0) {
                opt = opt.toUpperCase();
                // TYPE is trimmed and upper-cased, and "STRING" adds no suffix, so it selects the
                // same bare-label entry as an empty TYPE.
                if (!opt.equals("STRING"))
                    opLabel += ',' + opt;
            }
        }

        Operator op = (Operator) s_MapOperator.get(opLabel);
        // Unknown combinations fall back silently: OPERATOR "present" with TYPE "INT" builds
        // "present,INT", which is not a key, so "==" is used.
        if (op == null) {
            return s_defaultOperators;
        }
        return op;
    }

    @Override
    public void clear() {
        // doing nothing
    }

}
