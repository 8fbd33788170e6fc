/*
 * Preference page for the code-assist feature titled "Make Code". It places three field editors
 * (character style and two clipboard options) above the inherited template table. The page keeps
 * exactly one template checked and enabled: checking any row first unchecks all the others.
 * Whenever the checked count is not one, the DEFAULT_TEMPLATE entry is checked instead. The field
 * editors are loaded when the contents are built, stored on OK and reset on Restore Defaults
 * together with the template choice.
 */
package com.raldaro.toadext.editors.prefs;

import com.raldaro.toadext.editors.ToadextEditorsPlugin;
import com.raldaro.toadext.ui.util.LayoutFactory;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.persistence.TemplatePersistenceData;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.texteditor.templates.TemplatePreferencePage;

public class CodeAssistPreferencePage extends TemplatePreferencePage
    implements CodeAssistPreferences.IConstants
{
    /**
     * The three field editors, filled in createContents and then walked by performDefaults and
     * performOk.
     */
    private final FieldEditor[] editors;
    private final TemplateStore templateStore;
    private CheckboxTableViewer tableViewer;
    /**
     * Id of the template that is checked when zero or several templates are checked, and after
     * Restore Defaults.
     */
    private static final String DEFAULT_TEMPLATE = "com.raldaro.toadext.CodeAssistTemplate.StringBuilder";

    public CodeAssistPreferencePage()
    {
        editors = new FieldEditor[3];

        final ToadextEditorsPlugin plugin = ToadextEditorsPlugin.getDefault();
        setPreferenceStore(plugin.getPreferenceStore());
        setTemplateStore(plugin.getCodeAssistTemplateStore());
        setContextTypeRegistry(plugin.getCodeAssistContextTypeRegistry());
        setTitle("Make Code");
        // The same store as the one passed to setTemplateStore above. setDefaultTemplate reads
        // from both.
        templateStore = ToadextEditorsPlugin.getDefault().getCodeAssistTemplateStore();
    }

    @Override
    protected boolean isShowFormatterSetting() {
        return false;
    }

    @Override
    protected Control createContents(Composite parent)
    {
        final Composite composite = new Composite(parent, 1);
        // Stores "unchanged", "uppercase" or "lowercase" under the character style key.
        editors[0] = new RadioGroupFieldEditor(
            PREFERENCE_CHARACTER_STYLE,
            "Character Style",
            1,
            new String[][] {{"Unchanged", DEFAULT_CHARACTER_STYLE},
                            {"Uppercase", "uppercase"},
                            {"Lowercase", "lowercase"}}, composite, true
            );
        final Group optionsGroup = new Group(composite, 1);
        optionsGroup.setText("Options");
        optionsGroup.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true));
        editors[1] = new BooleanFieldEditor(
            PREFERENCE_MAKE_CODE_TO_CLIPBOARD,
            "Make Code copies to clipboard",
            optionsGroup
            );
        editors[2] = new BooleanFieldEditor(
                PREFERENCE_STRIP_CODE_TO_CLIPBOARD,
                "Strip Code copies to clipboard",
                optionsGroup
                );

        optionsGroup.setLayout(LayoutFactory.createGridLayout(1, 5, 5, 5, 5));
        // Two equal columns put the style radio group and the options group side by side.
        composite.setLayout(new GridLayout(2, true));

        for (final FieldEditor editor : editors)
        {
            initEditor(editor);
        }

        // The inherited template table is built directly under parent, below the field-editor
        // composite.
        final Control control = super.createContents(parent);
        tableViewer = (CheckboxTableViewer) getTableViewer();
        // Makes the checkboxes act like radio buttons. Every check event clears all rows, then
        // checks and enables the clicked one. Clicking a checked row therefore leaves it checked.
        tableViewer.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event)
            {
                setAllUnchecked(tableViewer);
                final TemplatePersistenceData element =
                    (TemplatePersistenceData) event.getElement();
                element.setEnabled(true);
                event.getCheckable().setChecked(element, true);
            }
        });

        // Falls back to the default template when the stored enabled flags leave none or several
        // rows checked.
        if (tableViewer.getCheckedElements().length != 1)
        {
            setDefaultTemplate();
        }

        return control;
    }

    @Override
    protected void updateViewerInput()
    {
        // Applies the same one-checked rule before the table input is rebuilt.
        if (tableViewer.getCheckedElements().length != 1)
        {
            setDefaultTemplate();
        }
        super.updateViewerInput();
    }

    @Override
    protected Template editTemplate(
        Template template,
        boolean edit,
        boolean isNameModifiable)
    {
        final Template t = super.editTemplate(template, edit, isNameModifiable);
        // Runs only when a template was passed in, edit is false, and the dialog returned a
        // template. Every check mark and enabled flag is then cleared.
        if (template != null && edit == false && t != null)
        {
            final CheckboxTableViewer cbtv =
                (CheckboxTableViewer) getTableViewer();
            setAllUnchecked(cbtv);
        }
        return t;
    }

    /**
     * Clears both the table check marks and the enabled flag of each template returned by
     * getTemplateData(false), so the view and the store agree.
     */
    private void setAllUnchecked(final CheckboxTableViewer cbtv)
    {
        cbtv.setAllChecked(false);
        final TemplatePersistenceData[] tpds =
            getTemplateStore().getTemplateData(false);
        for (final TemplatePersistenceData tpd : tpds)
        {
            tpd.setEnabled(false);
        }
    }

    private void initEditor(FieldEditor editor)
    {
        editor.setPage(this);
        editor.setPreferenceStore(getPreferenceStore());
        editor.load();
    }

    @Override
    public void init(IWorkbench workbench)
    {
        setPreferenceStore(
            ToadextEditorsPlugin.getDefault().getPreferenceStore());
    }

    @Override
    protected void performDefaults()
    {
        // Restores defaults for the templates first, then for each field editor, and then checks
        // the default template again.
        super.performDefaults();
        for (final FieldEditor editor : editors)
        {
            editor.loadDefault();
        }
        setDefaultTemplate();
    }

    @Override
    public boolean performOk()
    {
        // Field values go to the preference store before the superclass stores the templates.
        for (final FieldEditor editor : editors)
        {
            editor.store();
        }
        return super.performOk();
    }

    private void setDefaultTemplate()
    {
        final CheckboxTableViewer cbtv =
            (CheckboxTableViewer) getTableViewer();
        setAllUnchecked(cbtv);
        // Checks the DEFAULT_TEMPLATE row in the table and also enables its entry in the store, so
        // both show the same choice.
        tableViewer.setChecked(templateStore.getTemplateData(DEFAULT_TEMPLATE), true);
        getTemplateStore().getTemplateData(DEFAULT_TEMPLATE).setEnabled(true);
    }
}
