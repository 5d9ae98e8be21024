package de.lanrovia.upcast.c.c.resolve;

import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.catalog.VariableReference;

public class DefaultResolver extends Resolver {
   @Override
   public VariableReference resolve(final VariableResolver vr, final ResolverContext rc, final VariableReference ref) {
      // A new chain is built on every call. Order matters: the first resolver that claims a realm
      // wins, and MapResolver also takes the empty realm of a bare "${name}". UnresolvedResolver
      // must stay last because it fails every reference that reaches it.
      return new ChainResolver(
         new Resolver[] {
            // realm is include, takes source, fallback, encoding parameters
            new IncludeResolver(),
            // realm is java, reads from java system props
            new JavaPropertyResolver(),
            // realm is application, provides support folder, log file and bundled resources locations
            new ApplicationResolver(),
            // realm is environment, resolves de.lanrovia.upcast.<name> against the pipeline
            new EnvironmentResolver(),
            // realm is workflow or pipeline, reads from pipeline parameters
            new PipelineResolver(),
            // realm is module, reads from module parameters
            new ModuleResolver(),
            // realm is map, reads from current resolver context's parameters
            new MapResolver(),
            // default resolver if no realm matched
            new UnresolvedResolver()
         }).resolve(vr, rc, ref);
   }
}
