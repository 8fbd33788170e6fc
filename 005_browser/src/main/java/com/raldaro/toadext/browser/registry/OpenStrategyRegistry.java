/*
 * Maps model types to the strategy that opens them, through one shared instance created when the
 * class loads. The constructor fills the map once with 17 entries and nothing else changes it,
 * since add is private and only called there. get scans every entry and returns the strategy of
 * the first registered type that the model's runtime class implements or extends, so subclasses
 * and interface implementations of a registered type are covered without their own entry. A model
 * matching no entry gets null, and a null model fails on getClass.
 */
package com.raldaro.toadext.browser.registry;

import com.raldaro.toadext.browser.viewer.ClusterViewer;
import com.raldaro.toadext.browser.viewer.DatabaseLinkViewer;
import com.raldaro.toadext.browser.viewer.FunctionViewer;
import com.raldaro.toadext.browser.viewer.JavaSourceViewer;
import com.raldaro.toadext.browser.viewer.PackageBodyViewer;
import com.raldaro.toadext.browser.viewer.PackageViewer;
import com.raldaro.toadext.browser.viewer.ProcedureViewer;
import com.raldaro.toadext.browser.viewer.SequenceViewer;
import com.raldaro.toadext.browser.viewer.SynonymViewer;
import com.raldaro.toadext.browser.viewer.TableViewer;
import com.raldaro.toadext.browser.viewer.TriggerViewer;
import com.raldaro.toadext.browser.viewer.TypeBodyViewer;
import com.raldaro.toadext.browser.viewer.TypeViewer;
import com.raldaro.toadext.models.IMCluster;
import com.raldaro.toadext.models.IMDatabaseLink;
import com.raldaro.toadext.models.IMFunction;
import com.raldaro.toadext.models.IMJavaSource;
import com.raldaro.toadext.models.IMPackage;
import com.raldaro.toadext.models.IMProcedure;
import com.raldaro.toadext.models.IMSequence;
import com.raldaro.toadext.models.IMSnapshot;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.IMTrigger;
import com.raldaro.toadext.models.IMType;
import com.raldaro.toadext.models.IMTypeBody;
import com.raldaro.toadext.models.IMView;
import com.raldaro.toadext.models.IMethod;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.models.MPackageBody;
import com.raldaro.toadext.models.MSynonym;

import java.util.HashMap;
import java.util.Map;

public final class OpenStrategyRegistry {
    private static final OpenStrategyRegistry registry = new OpenStrategyRegistry();

    public static OpenStrategyRegistry getDefault() {
        return registry;
    }

    private final Map<Class<?>, IOpenStrategy> strategies;

    private OpenStrategyRegistry() {
        // A plain HashMap, so iteration order in get is unspecified; a model class assignable to
        // two registered keys could receive either strategy, and keys should not overlap for any
        // one model class.
        this.strategies = new HashMap<Class<?>, IOpenStrategy>();

        add(IMTable.class, new DefaultOpenStrategy(TableViewer.class));
        // Views and snapshots share the same strategy class, which picks the viewer from the
        // model's type at open time.
        add(IMView.class, new ViewOpenStrategy());
        add(IMSnapshot.class, new ViewOpenStrategy());
        // Registered by concrete class, so only MColumn and its subclasses match; columns open in
        // their parent's viewer.
        add(MColumn.class, new ColumnOpenStrategy());
        add(IMJavaSource.class, new DefaultOpenStrategy(JavaSourceViewer.class));
        add(IMType.class, new DefaultOpenStrategy(TypeViewer.class));
        add(IMTypeBody.class, new DefaultOpenStrategy(TypeBodyViewer.class));
        add(IMPackage.class, new DefaultOpenStrategy(PackageViewer.class));
        add(MPackageBody.class, new DefaultOpenStrategy(PackageBodyViewer.class));
        add(IMFunction.class, new DefaultOpenStrategy(FunctionViewer.class));
        add(IMProcedure.class, new DefaultOpenStrategy(ProcedureViewer.class));
        // Methods open inside their package rather than in a viewer of their own.
        add(IMethod.class, new MethodOpenStrategy());
        add(IMSequence.class, new DefaultOpenStrategy(SequenceViewer.class));
        add(MSynonym.class, new DefaultOpenStrategy(SynonymViewer.class));
        add(IMDatabaseLink.class, new DefaultOpenStrategy(DatabaseLinkViewer.class));
        add(IMTrigger.class, new DefaultOpenStrategy(TriggerViewer.class));
        add(IMCluster.class, new DefaultOpenStrategy(ClusterViewer.class));
    }

    private void add(Class<? extends INamedModel> clazz, IOpenStrategy strategy) {
        // A second registration for the same type replaces the first.
        strategies.put(clazz, strategy);
    }

    public IOpenStrategy get(INamedModel model) {
        for (Map.Entry<Class<?>, IOpenStrategy> entry : strategies.entrySet()) {
            // Checks that the model's class is the key type or a subtype of it.
            if (entry.getKey().isAssignableFrom(model.getClass())) {
                return entry.getValue();
            }
        }
        return null;
    }
}
