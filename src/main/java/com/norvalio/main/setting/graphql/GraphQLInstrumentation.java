/*
 * Hooks into GraphQL execution to log each request and to refuse execution when no user is logged
 * in. beginExecution records a start time and returns a context whose onCompleted logs the
 * operation type, a name or query excerpt, the variables and the elapsed seconds. This logging
 * happens only when the SystemConfig show-GraphQL flag is set. beginExecuteOperation checks the
 * JWT login before the operation runs and throws if no user is found. The remaining overrides only
 * delegate to SimpleInstrumentation.
 */
package com.norvalio.main.setting.graphql;

import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.JWTHelper;

import graphql.ExecutionResult;
import graphql.execution.instrumentation.ExecutionStrategyInstrumentationContext;
import graphql.execution.instrumentation.InstrumentationContext;
import graphql.execution.instrumentation.SimpleInstrumentation;
import graphql.execution.instrumentation.SimpleInstrumentationContext;
import graphql.execution.instrumentation.parameters.InstrumentationExecuteOperationParameters;
import graphql.execution.instrumentation.parameters.InstrumentationExecutionParameters;
import graphql.execution.instrumentation.parameters.InstrumentationExecutionStrategyParameters;
import graphql.execution.instrumentation.parameters.InstrumentationFieldFetchParameters;
import graphql.execution.instrumentation.parameters.InstrumentationFieldParameters;
import graphql.execution.instrumentation.parameters.InstrumentationValidationParameters;
import graphql.language.Document;
import graphql.schema.DataFetcher;
import graphql.validation.ValidationError;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GraphQLInstrumentation extends SimpleInstrumentation {
    private Logger logger = LoggerFactory.getLogger("graphQL");

    @Autowired
    SystemConfig systemConfig;

    @Override
    public InstrumentationContext<ExecutionResult> beginExecution(InstrumentationExecutionParameters parameters) {
        // Captured when execution starts. onCompleted reads it later through the closure to
        // measure the total run time.
        long startTime = System.currentTimeMillis();
        InstrumentationContext<ExecutionResult> res = new SimpleInstrumentationContext<ExecutionResult>() {
            @Override
            public void onCompleted(ExecutionResult result, Throwable t) {
                // The flag is read at completion time, not at start, so the current setting
                // decides whether this request is logged.
                if (systemConfig.isShowGraphQL()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    String exType;
                    // The type comes from the raw query text. Only text starting exactly with
                    // "mutation" is labelled mutation, and all other text is labelled query.
                    if (parameters.getQuery().startsWith("mutation")) {
                        exType = "mutation";
                    } else {
                        exType = "query";
                    }
                    // When no operation name is given, the first 30 characters of the query stand
                    // in, with CR and LF characters turned into commas. A 12-character query is
                    // used whole, because Math.min picks its length.
                    stringBuilder.append("GraphQLExecution:").append(exType).append(":").append(parameters.getOperation() == null ? parameters.getQuery().substring(0, Math.min(30, parameters.getQuery().length())).replaceAll("\\r|\\n", ",") : parameters.getOperation()).append(",variable->");

                    // Each variable is written as key:value; using the value's string form.
                    for (String key : parameters.getVariables().keySet()) {
                        stringBuilder.append(key).append(":").append(parameters.getVariables().get(key)).append(";");
                    }
                    // Integer division truncates to whole seconds, so a run of 1999 ms is logged
                    // as 1s and anything under 1000 ms as 0s.
                    stringBuilder.append("runTime:").append((System.currentTimeMillis() - startTime) / 1000).append("s");
                    logger.info(stringBuilder.toString());
                }
            }
        };
        return res;
    }

    @Override
    public InstrumentationContext<Document> beginParse(InstrumentationExecutionParameters parameters) {
        return super.beginParse(parameters);
    }

    @Override
    public InstrumentationContext<List<ValidationError>> beginValidation(InstrumentationValidationParameters parameters) {
        return super.beginValidation(parameters);
    }

    @Override
    public InstrumentationContext<ExecutionResult> beginExecuteOperation(InstrumentationExecuteOperationParameters parameters) {
        // Runs before the operation executes. A missing user aborts it with the message from the
        // verification result, so no field of that request is fetched.
        JWTHelper.VerifResult verifResult = JWTHelper.getLoginUser();
        if(verifResult.getUser() == null) {
            throw new RuntimeException(verifResult.getMessage());
        }

        return super.beginExecuteOperation(parameters);
    }

    @Override
    public ExecutionStrategyInstrumentationContext beginExecutionStrategy(InstrumentationExecutionStrategyParameters parameters) {
        return super.beginExecutionStrategy(parameters);
    }

    @Override
    public InstrumentationContext<ExecutionResult> beginField(InstrumentationFieldParameters parameters) {
        return super.beginField(parameters);
    }

    @Override
    public InstrumentationContext<Object> beginFieldFetch(InstrumentationFieldFetchParameters parameters) {
        return super.beginFieldFetch(parameters);
    }

    @Override
    public DataFetcher<?> instrumentDataFetcher(DataFetcher<?> dataFetcher, InstrumentationFieldFetchParameters parameters) {
        return super.instrumentDataFetcher(dataFetcher, parameters);
    }

    @Override
    public CompletableFuture<ExecutionResult> instrumentExecutionResult(ExecutionResult executionResult, InstrumentationExecutionParameters parameters) {
        return super.instrumentExecutionResult(executionResult, parameters);
    }
}
